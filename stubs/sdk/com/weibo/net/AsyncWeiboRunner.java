// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests to a stand-in service with no network: a request gets the response text a test
 * put in ANSWERS under its url, or the error "service not available".
 */
public class AsyncWeiboRunner {

	public static final Map<String, String> ANSWERS = new HashMap<String, String>();

	public AsyncWeiboRunner(Weibo weibo) {
	}

	public void request(Context context, String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		String response = ANSWERS.get(url);
		if (response == null) {
			listener.onError(new WeiboException("service not available"));
			return;
		}
		listener.onComplete(response);
	}

	public interface RequestListener {

		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}
}
