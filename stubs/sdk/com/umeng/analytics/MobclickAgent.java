// Stand-in for the Umeng analytics SDK (com.umeng.analytics), for running this app without it.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each analytics call in memory, as one line in CALLS, and sends nothing.
 */
public class MobclickAgent {

	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public static void onError(Context context) {
		CALLS.add("error reporting");
	}

	public static void onEvent(Context context, String eventId, String label) {
		CALLS.add("event " + eventId + " " + label);
	}
}
