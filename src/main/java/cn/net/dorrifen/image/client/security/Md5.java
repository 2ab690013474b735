package cn.net.dorrifen.image.client.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * MD5计算类，结果为小写十六进制字符串
 */
public class Md5
{
    /**
     * 计算文件的MD5码
     * @param file 文件
     * @return 文件内容的MD5码
     * @throws IOException 文件不存在或者读写异常
     */
    public String getFileMD5String(File file) throws IOException
    {
        InputStream in = FileUtils.openInputStream(file);
        try
        {
            return DigestUtils.md5Hex(in);
        }
        finally
        {
            // The stream is closed even when digesting fails.
            in.close();
        }
    }

    /**
     * 计算字符串（UTF-8字节）的MD5码
     * @param str 字符串
     * @return MD5码
     */
    public String getMD5String(String str)
    {
        // Using UTF-8 bytes makes the result independent of the platform default charset.
        return DigestUtils.md5Hex(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 校验字符串的MD5码
     * @param str 字符串
     * @param md5 待校验的MD5码
     * @return 一致时为true
     */
    public boolean checkStringMD5(String str, String md5)
    {
        // The comparison is case-sensitive, so an uppercase code never matches. A null md5 gives
        // false.
        return getMD5String(str).equals(md5);
    }
}
