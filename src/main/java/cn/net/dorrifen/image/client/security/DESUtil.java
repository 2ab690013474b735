/*
 * DES helper keyed once per instance: the constructor fixes an 8-byte key, and encryptStr and
 * decryptStr each build a new Cipher through cipher, so no cipher state carries over between
 * calls.
 */
package cn.net.dorrifen.image.client.security;

import cn.net.dorrifen.image.client.exception.SinoImageException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * DES加解密工具（DES/ECB/PKCS5Padding），密文以小写十六进制字符串表示，
 * 因此可放在一行报文之中
 */
public class DESUtil
{
    /** 密钥：key的UTF-8字节截取或以0补足为8字节 */
    private final SecretKeySpec secretKey;

    /**
     * 构造方法
     * @param key 影像类型密码
     */
    public DESUtil(String key)
    {
        // Arrays.copyOf truncates or zero-pads, e.g. "k3y!" gives its 4 bytes plus 4 zero bytes,
        // and a 10-byte key keeps its first 8; a null key throws NullPointerException.
        secretKey = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES");
    }

    /**
     * 加密字符串
     * @param str 明文
     * @return 十六进制密文
     */
    public String encryptStr(String str) throws SinoImageException
    {
        try
        {
            // Padding rounds up to whole 8-byte blocks and hex doubles the length, so a 5-byte
            // plaintext becomes one block and 16 hex characters.
            return Hex.encodeHexString(cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new SinoImageException("DES加密失败", e);
        }
    }

    /**
     * 解密字符串
     * @param str 十六进制密文
     * @return 明文
     */
    public String decryptStr(String str) throws SinoImageException
    {
        try
        {
            // Odd-length or non-hex input fails in Hex.decodeHex, and a wrong key typically fails
            // on padding; both are raised as SinoImageException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Hex.decodeHex(str.toCharArray()));
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new SinoImageException("DES解密失败", e);
        }
        catch (DecoderException e)
        {
            throw new SinoImageException("DES解密失败", e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, secretKey);
        return cipher;
    }
}
