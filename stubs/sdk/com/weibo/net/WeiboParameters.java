// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values of one request.
 */
public class WeiboParameters {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
