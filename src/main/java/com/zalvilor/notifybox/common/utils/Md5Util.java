/*
 * Computes MD5 digests of strings and renders byte arrays as lowercase hexadecimal.
 */
package com.zalvilor.notifybox.common.utils;

import java.security.MessageDigest;

public class Md5Util {

	public static String md5(String source) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input can hash
			// differently across devices; a null source throws inside the try and yields null.
			md.update(source.getBytes());
			byte[] datas = md.digest();
			result = toHex(datas);
		} catch (Exception e) {
			// result stays null
		}
		return result;
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		int n = bytes.length;
		StringBuilder sb = new StringBuilder(n * 2);
		for (int i = 0; i < n; i++) {
			// High nibble first: byte 0x3c gives '3' then 'c', and a negative byte such as -1
			// gives "ff" because the masks discard the sign extension.
			sb.append("0123456789abcdef".charAt((bytes[i] & 0xf0) >>> 4));
			sb.append("0123456789abcdef".charAt(bytes[i] & 0x0f));
		}
		return sb.toString();
	}
}
