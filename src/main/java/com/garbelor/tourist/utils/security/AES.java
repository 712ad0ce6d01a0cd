/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, keyed by a 16-character
 * string and a fixed initialization vector that both methods share; ciphertext passes through
 * Base64_2 on the way out and in. Both methods log through Candy and return null when the key is
 * null or not 16 characters long. After that, decrypt returns null on any failure, while encrypt
 * lets cipher exceptions reach the caller.
 */
package com.garbelor.tourist.utils.security;

import com.garbelor.tourist.Candy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    /**
     * Because this vector never changes, the same plaintext and key always give the same
     * ciphertext, and decryption only succeeds with this exact value.
     */
    private static final String IV_STRING = "1234567890123456";
	/**
	 * 加密，使用AES的CBC模式，偏移量固定
	 * @param sSrc 明文
	 * @param sKey 密钥，长度16
	 * @return Base64密文
	 * @throws Exception
	 */
    public static String encrypt(String sSrc, String sKey) throws Exception {
		if (sKey == null) {
            Candy.INSTANCE.loge("AES Encrypt Key为空null Key为空null");
			return null;
		}
		// 判断Key是否为16位
		if (sKey.length() != 16) {
            Candy.INSTANCE.loge("AES Encrypt Key长度不是16位 Key长度不是16位");
			return null;
		}
		// The length check counts characters, so the key is 16 bytes, as AES-128 needs, only when
		// each character encodes to one byte.
		byte[] raw = sKey.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes());// 使用CBC模式，需要一个向量iv，可增加加密算法的强度
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(sSrc.getBytes());
        return Base64_2.encode(encrypted);
	}

	/**
	 * 解密
	 * @param sSrc 密文
	 * @param sKey 密钥，长度16
	 * @return 明文
	 * @throws Exception
	 */
    public static String decrypt(String sSrc, String sKey) throws Exception {
        if (sKey == null) {
            Candy.INSTANCE.loge("AES Decrypt Key Key为空null");
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length() != 16) {
            Candy.INSTANCE.loge("AES Decrypt Key长度不是16位");
            return null;
        }
        // The outer catch covers key encoding, cipher setup and Base64_2 decoding; the inner one
        // covers doFinal, such as a padding error from a wrong key. Both print and return null, so
        // a caller cannot tell the causes apart.
        try {
			byte[] raw = sKey.getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes());
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			byte[] encrypted1 = Base64_2.decode(sSrc);
			try {

				byte[] original = cipher.doFinal(encrypted1);
				String originalString = new String(original);

				return originalString;
			} catch (Exception e) {
				System.out.println(e.toString());
				return null;
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return null;
		}
	}
}
