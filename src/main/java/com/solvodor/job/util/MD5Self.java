/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters, through one
 * shared instance.
 */
package com.solvodor.job.util;

import java.security.MessageDigest;

/**
 * MD5摘要，返回32位小写十六进制字符串（UTF-8字节）
 */
public class MD5Self {

	private static final MD5Self instance = new MD5Self();

	public static MD5Self instance() {
		return instance;
	}

	public String getMD5ofStr(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder rst = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// OR-ing 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
				// 0x0a gives "10a", then "0a".
				rst.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return rst.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
