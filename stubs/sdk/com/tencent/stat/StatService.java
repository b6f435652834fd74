// Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), for running this app without it.
package com.tencent.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each statistics call in memory, as one line in CALLS, and sends nothing.
 */
public class StatService {

	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public static void startStatService(Context context, String appKey, String mtaVersion) throws MtaSDkException {
		// Never throws here; the SDK throws when it cannot start.
		CALLS.add("start " + appKey + " " + mtaVersion);
	}

	public static void trackCustomEvent(Context context, String eventId, String... args) {
		StringBuilder sb = new StringBuilder("event " + eventId);
		for (String arg : args) {
			sb.append(" ").append(arg);
		}
		CALLS.add(sb.toString());
	}

	public static void onResume(Context context) {
		CALLS.add("resume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		CALLS.add("pause " + context.getClass().getName());
	}
}
