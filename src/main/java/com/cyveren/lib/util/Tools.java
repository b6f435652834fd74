package com.cyveren.lib.util;

import java.security.MessageDigest;

public class Tools {

	/**
	 * True for null or "". Whitespace is not trimmed, so " " is not empty.
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of str, always 32 characters, e.g. "" gives
	 * "d41d8cd98f00b204e9800998ecf8427e". Returns "" if hashing fails.
	 */
	public static String MD5encode(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] result = md5.digest(str.getBytes("UTF-8"));
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < result.length; i++) {
				int b = result[i] & 0xff;
				if (b < 16) {
					buf.append('0');
				}
				buf.append(Integer.toHexString(b));
			}
			return buf.toString();
		} catch (Exception e) {
			Logger.w(e);
			return "";
		}
	}
}
