// Stand-in for the Tencent Open SDK (com.tencent.tauth.http), for running this app without it.
package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;

/**
 * Debug messages of the SDK, written to the log.
 */
public class TDebug {

	public static void msg(String msg, Context context) {
		Log.d("TDebug", msg);
	}
}
