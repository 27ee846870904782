/*
 * Hashes the text as UTF-8 with MD5 and returns 32 lower-case hex digits; any failure is rethrown
 * unchecked.
 */
package com.bravevel.libaozhushou.utils;

import java.security.MessageDigest;

/**
 * Lower-case hex MD5 of a text; null is hashed as "".
 */
public class passwordMD5 {

	public static String pwdMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff maps the signed byte to 0–255 so each byte gives two digits, e.g. -1
				// becomes ff.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
