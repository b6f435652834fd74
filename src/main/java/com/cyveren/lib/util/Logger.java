package com.cyveren.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * App-wide logging over android.util.Log. Nothing is written unless DEBUG is set; DEBUG starts
 * false (a release build) and setConfig turns it on only for a debuggable package.
 */
public class Logger {

	private static final String TAG = "cyveren";

	public static boolean DEBUG = false;

	/**
	 * Reads android:debuggable of the running package into DEBUG.
	 */
	public static void setConfig(Context context) {
		// Call this early; until it runs, nothing is logged.
		DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void d(String msg) {
		if (DEBUG) {
			// String.valueOf turns a null message into "null" before it reaches Log.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(TAG, String.valueOf(msg));
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(TAG, String.valueOf(msg));
		}
	}

	/**
	 * Logs the throwable with its stack trace.
	 */
	public static void w(Throwable t) {
		if (DEBUG) {
			Log.w(TAG, t);
		}
	}
}
