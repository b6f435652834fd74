package com.cyveren.lib.oauth20;

import android.content.Context;
import android.os.Bundle;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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

	private static final String BOUNDARY = "*123dfgdfg23**";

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
				String[] v = array[i].split("=", 2);
				if (v.length == 2) {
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
		return request(url, method, params, null, null, null);
	}

	/**
	 * Like openUrl(url, method, params), and also sends the token as a Bearer Authorization header.
	 * When filePath is not empty, a POST is sent as multipart/form-data with the params as text
	 * parts and the file as the part named fileKey. The context is not used.
	 */
	public static String openUrl(Context context, String url, String method, Param params, String fileKey,
			String filePath, AccessToken token) throws OAuth20Exception {
		return request(url, method, params, fileKey, filePath, token);
	}

	private static String request(String url, String method, Param params, String fileKey, String filePath,
			AccessToken token) throws OAuth20Exception {
		HttpURLConnection conn = null;
		try {
			if (method.equalsIgnoreCase("GET")) {
				url = url + "?" + encodeUrl(params);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if (token != null && token.getToken() != null) {
				conn.setRequestProperty("Authorization", "Bearer " + token.getToken());
			}
			if (method.equalsIgnoreCase("POST")) {
				conn.setDoOutput(true);
				if (Tools.isEmptyString(filePath)) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(encodeUrl(params).getBytes("utf-8"));
					os.close();
				} else {
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
					OutputStream os = conn.getOutputStream();
					writeMultipart(os, params, fileKey, filePath);
					os.close();
				}
			}
			int responseCode = conn.getResponseCode();
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new OAuth20Exception(responseCode + " " + conn.getResponseMessage());
			}
			return read(in);
		} catch (IOException e) {
			OAuth20Exception ex = new OAuth20Exception(e.getMessage());
			ex.initCause(e);
			throw ex;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void writeMultipart(OutputStream os, Param params, String fileKey, String filePath)
			throws IOException {
		ArrayList<NameValuePair> list = params.toList();
		for (NameValuePair pair : list) {
			os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n"
					+ pair.getValue() + "\r\n").getBytes("utf-8"));
		}
		os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
				+ new File(filePath).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
		FileInputStream fs = new FileInputStream(filePath);
		try {
			byte[] buffer = new byte[2048];
			int readLen = fs.read(buffer);
			while (readLen != -1) {
				os.write(buffer, 0, readLen);
				readLen = fs.read(buffer);
			}
		} finally {
			fs.close();
		}
		os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int readLen = in.read(buffer);
			while (readLen != -1) {
				baos.write(buffer, 0, readLen);
				readLen = in.read(buffer);
			}
			return new String(baos.toByteArray(), "utf-8");
		} finally {
			in.close();
		}
	}
}
