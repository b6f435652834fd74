package com.cyveren.lib.util;

import android.os.Build;

public class Utils {

	/**
	 * True on Android 3.0 (API 11) and later.
	 */
	public static boolean hasHoneycomb() {
		// Compared as a number, so every later release also passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
