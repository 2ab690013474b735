package cn.net.dorrifen.image.client.util;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil
{
	/**
	 * 删除文件
	 * @param path 文件路径
	 * @return 删除成功返回true
	 */
	public static boolean deleteFile(String path)
	{
		// This gives false, without throwing, when the file is missing or cannot be deleted.
		return new File(path).delete();
	}
}
