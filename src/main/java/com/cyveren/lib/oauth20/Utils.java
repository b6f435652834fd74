package com.cyveren.lib.oauth20;

import android.content.Context;
import android.os.Bundle;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * URL helpers and blocking HTTP calls for the OAuth 2.0 flows. openUrl runs on the calling
 * thread, so it must not be called on the UI thread.
 */
public class Utils {

	/**
	 * "k=v&k=v" in insertion order, with names and values URL-encoded.
	 */
	public static String encodeUrl(Param params) {
		StringBuilder sb = new StringBuilder();
		ArrayList<NameValuePair> list = params.toList();
		for (int i = 0; i < list.size(); i++) {
			NameValuePair pair = list.get(i);
			if (i > 0) {
				sb.append("&");
			}
			// The one-argument encode uses the platform default charset, which is UTF-8 on
			// Android.
			sb.append(URLEncoder.encode(pair.getName())).append("=").append(URLEncoder.encode(pair.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Splits "k=v&k=v" into a Bundle of decoded strings. Null gives an empty Bundle, and pieces
	 * without "=" are skipped.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String[] array = s.split("&");
			for (int i = 0; i < array.length; i++) {
				// Limit 2 keeps any "=" inside the value, e.g. "a=b=c" gives a with "b=c".
				String[] v = array[i].split("=", 2);
				if (v.length == 2) {
					// A repeated name keeps its last value, since putString replaces.
					params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
				}
			}
		}
		return params;
	}

	/**
	 * The params of the query and of the fragment of url in one Bundle (the implicit grant puts
	 * the token in the fragment). A url that cannot be parsed gives an empty Bundle.
	 */
	public static Bundle parseUrl(String url) {
		try {
			URL u = new URL(url);
			Bundle b = decodeUrl(u.getQuery());
			// Fragment params are put after the query's, so on a shared name the fragment wins.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}

	/**
	 * Sends params as the query of a GET or as the form body of a POST and returns the response
	 * body. An HTTP error status still returns its body, since the providers describe errors
	 * there; a failed connection throws.
	 */
	public static String openUrl(String url, String method, Param params) throws OAuth20Exception {
		return request(url, method, params, null);
	}

	/**
	 * Like openUrl(url, method, params), and also sends the token as a Bearer Authorization header.
	 * Every caller passes no file, so fileKey and filePath are not used; nor is the context.
	 */
	public static String openUrl(Context context, String url, String method, Param params, String fileKey,
			String filePath, AccessToken token) throws OAuth20Exception {
		return request(url, method, params, token);
	}

	private static String request(String url, String method, Param params, AccessToken token) throws OAuth20Exception {
		HttpURLConnection conn = null;
		try {
			if (method.equalsIgnoreCase("GET")) {
				// Empty params still add "?", giving "url?".
				url = url + "?" + encodeUrl(params);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if (token != null && token.getToken() != null) {
				conn.setRequestProperty("Authorization", "Bearer " + token.getToken());
			}
			if (method.equalsIgnoreCase("POST")) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				// URL-encoded text is ASCII, so its UTF-8 bytes equal its characters.
				os.write(encodeUrl(params).getBytes("utf-8"));
				os.close();
			}
			int responseCode = conn.getResponseCode();
			// For status 400 and above the body is on the error stream; getInputStream would throw
			// there.
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// getErrorStream gives null when the error has no body, so the status line is reported
			// instead.
			if (in == null) {
				throw new OAuth20Exception(responseCode + " " + conn.getResponseMessage());
			}
			return new String(Tools.readAll(in), "utf-8");
		} catch (IOException e) {
			// Every I/O failure, a failed connection included, reaches callers as OAuth20Exception
			// with the original as cause.
			OAuth20Exception ex = new OAuth20Exception(e.getMessage());
			ex.initCause(e);
			throw ex;
		} finally {
			if (conn != null) {
				// Runs on every path, after the body has been read fully.
				conn.disconnect();
			}
		}
	}
}
