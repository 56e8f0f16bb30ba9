package com.bokecc.sdk.mobile.drm;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES 工具：token 为当前回放的 pcmToken（随播放信息下发），密钥由它导出。
 * 加密媒体格式：8 字节密钥校验块（DES 加密 8 个 0 字节）+ DES/CTR 加密的媒体内容（长度不变，偏移一一对应）。
 */
public class DESUtil {
    /** DES 分组长度 */
    static final int BLOCK = 8;

    public static String token;

    /** 由 token 导出的 DES 密钥：token 的 MD5 前 8 字节 */
    private static SecretKey key() throws GeneralSecurityException {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(token).getBytes());
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(md5));
    }

    /** 当前 token 的密钥校验块，与加密文件开头的 8 字节比较 */
    static byte[] checkBlock() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return cipher.doFinal(new byte[BLOCK]);
    }

    /** 从媒体内容的第 blockIndex 个分组开始解密的 CTR 解密器 */
    static Cipher decryptCipher(long blockIndex) throws GeneralSecurityException {
        byte[] iv = new byte[BLOCK];
        for (int i = BLOCK - 1; i >= 0; i--) {
            iv[i] = (byte) blockIndex;
            blockIndex >>>= 8;
        }
        Cipher cipher = Cipher.getInstance("DES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
        return cipher;
    }
}
