package com.cyveren.lib.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie store shared by all Http requests. Cookies are kept as name=value pairs per host, sent
 * back in a Cookie header, and saved in shared preferences (one "a=1; b=2" string per host) so
 * they outlive the process.
 */
public class CookieManager {

	private static final String PREFERENCES_NAME = "cyveren_cookies";

	/**
	 * Host to name/value; insertion order keeps the Cookie header in the order cookies were first
	 * set.
	 */
	private HashMap<String, LinkedHashMap<String, String>> store = new HashMap<String, LinkedHashMap<String, String>>();

	/**
	 * Loads the cookies saved by earlier runs.
	 */
	public CookieManager(Context context) {
		Map<String, ?> saved = getPreferences(context).getAll();
		for (Map.Entry<String, ?> entry : saved.entrySet()) {
			LinkedHashMap<String, String> cookies = new LinkedHashMap<String, String>();
			// "a=1; b=2" splits into "a=1" and " b=2"; putCookie trims the spaces.
			String[] items = String.valueOf(entry.getValue()).split(";");
			for (int i = 0; i < items.length; i++) {
				putCookie(cookies, items[i]);
			}
			store.put(entry.getKey(), cookies);
		}
	}

	/**
	 * Adds the Cookie header for the connection's host. Must run before the connection opens.
	 */
	public synchronized void setCookies(HttpURLConnection conn) {
		// Matched by exact host only, so cookies stored for one host are not sent to its
		// subdomains.
		LinkedHashMap<String, String> cookies = store.get(conn.getURL().getHost());
		if (cookies != null && !cookies.isEmpty()) {
			// setRequestProperty throws IllegalStateException once the connection is open.
			conn.setRequestProperty("Cookie", toHeader(cookies));
		}
	}

	/**
	 * Keeps the name=value part of every Set-Cookie header of the response under the connection's
	 * host, and saves that host's cookies.
	 */
	public synchronized void storeCookies(Context context, HttpURLConnection conn) {
		String host = conn.getURL().getHost();
		LinkedHashMap<String, String> cookies = store.get(host);
		// A new host's map is kept only if at least one cookie was parsed.
		if (cookies == null) {
			cookies = new LinkedHashMap<String, String>();
		}
		boolean changed = false;
		// Reading header fields makes the connection send the request if it has not yet done so.
		Map<String, List<String>> headers = conn.getHeaderFields();
		Iterator<Map.Entry<String, List<String>>> iter = headers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			// The status line comes with a null key; header names are compared ignoring case.
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
				for (String value : entry.getValue()) {
					// Attributes such as path and expires follow the first ";" and are not kept.
					if (putCookie(cookies, value.split(";", 2)[0])) {
						changed = true;
					}
				}
			}
		}
		if (changed) {
			store.put(host, cookies);
			// commit writes synchronously, and only when something changed.
			getPreferences(context).edit().putString(host, toHeader(cookies)).commit();
		}
	}

	private static boolean putCookie(LinkedHashMap<String, String> cookies, String pair) {
		int index = pair.indexOf('=');
		// Rejects a pair with no "=" or an empty name; an empty value is kept.
		if (index <= 0) {
			return false;
		}
		// A cookie with the same name replaces the old value and keeps its position.
		cookies.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
		return true;
	}

	private static String toHeader(LinkedHashMap<String, String> cookies) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.toString();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
