package cn.net.dorrifen.image.client.security;

import java.io.File;
import java.io.IOException;

/**
------------------------------------------------------------------------------<br>
 * MD5工具类
 * 工具所提供的方法分文件和字符串两种
 */
public final  class MD5Utils
{
    /**
     * 文件MD5加密
     * @param file 要加密的文件
     * @return 指定文件的MD5码
     * @throws IOException 文件不存在或者读写异常
     */
    public static String getFileMD5String(File file) throws IOException
    {
        // A new instance per call, so these static helpers keep no state between calls.
        return new Md5().getFileMD5String(file);
    }

    /**
     * 生成str字符串的MD5码
     * @param str 要加密的字符串
     * @return 原字符串的MD5加密串
     */
    public static String getMD5String(String str)
    {
        return new Md5().getMD5String(str);
    }

    /**
     * 校验str字符串的MD5码
     * @param str 要加密的字符串
     * @param md5 待校验的MD5码
     * @return 校验结果 true：校验通过false：失败
     */
    public static boolean checkStringMD5(String str, String md5)
    {
        // The comparison itself is left to the instance method.
        return new Md5().checkStringMD5(str, md5);
    }

}
