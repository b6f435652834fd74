package com.cyveren.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Tools {

	/**
	 * True for null or "". Whitespace is not trimmed, so " " is not empty.
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * The stream's bytes to its end; the stream is closed.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			// Only -1 ends the loop; a read of 0 bytes just reads again.
			for (int readLen; (readLen = in.read(buffer)) != -1;) {
				baos.write(buffer, 0, readLen);
			}
			return baos.toByteArray();
		} finally {
			in.close();
		}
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
				// Masking maps negative bytes to 0..255, e.g. -1 gives 255, which prints as "ff".
				int b = result[i] & 0xff;
				// toHexString drops the leading zero, so values below 16 are padded to keep two
				// digits.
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
