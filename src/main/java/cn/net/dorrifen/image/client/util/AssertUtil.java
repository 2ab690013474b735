package cn.net.dorrifen.image.client.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 断言工具类，断言不成立时抛出IllegalArgumentException
 */
public class AssertUtil
{
	/**
	 * 断言字符串有内容（非null且非空白）
	 * @param text 待检查的字符串
	 * @param message 断言失败时的异常消息
	 */
	public static void hasText(String text, String message)
	{
		// Blank counts as missing: null, "" and whitespace-only strings all fail.
		if (StringUtils.isBlank(text))
		{
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * 断言条件成立
	 * @param expression 条件
	 * @param message 断言失败时的异常消息
	 */
	public static void isTrue(boolean expression, String message)
	{
		if (!expression)
		{
			throw new IllegalArgumentException(message);
		}
	}
}
