/*
 * Encrypts and decrypts UTF-8 text with DES in ECB mode and PKCS5 padding, carrying ciphertext as
 * Base64; both directions build their cipher through getCipher, so decryption needs the same key
 * string as encryption.
 */
package com.solvodor.job.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES加解密，密钥取自key的MD5摘要，密文为Base64字符串
 */
public class DESHelper {

	public static String encrypt(String plain, String key) throws Exception {
		return Base64.encodeBase64String(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8")));
	}

	public static String decrypt(String cipher, String key) throws Exception {
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(cipher)), "UTF-8");
	}

	private static Cipher getCipher(int mode, String key) throws Exception {
		// DESKeySpec takes only the first 8 of the 16 MD5 bytes as the DES key.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
		return cipher;
	}
}
