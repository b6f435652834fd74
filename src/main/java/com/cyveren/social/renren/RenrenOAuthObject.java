/*
 * Handles Renren sign-in in two steps, then makes signed REST calls. parseOAuth takes an access
 * token from the redirect URL. onSecondaryAuthorize trades that token at the session_key endpoint
 * for a session key, a session secret, a user id and an expiry, then stores them all.
 * restoreToken, isSessionKeyValid and clearSession read, check and delete that stored state under
 * the same five preference keys. getUserInfo and updateStatus sign their parameters with the
 * session secret, so they depend on the second step or a restore having filled it.
 */
package com.cyveren.social.renren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.oauth20.AccessToken;
import com.cyveren.lib.oauth20.OAuth20Exception;
import com.cyveren.lib.oauth20.OAuthObject;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RenrenOAuthObject extends OAuthObject {
	private String redirectUrl = "http://www.app.example";

	/**
	 * These five keys are shared by saveToken, restoreToken and clearSession; a key added to one
	 * of them must be added to all three.
	 */
	private static final String KEY_ACCESS_TOKEN = "renren_access_token";

	private static final String KEY_ACCESS_TOKEN_EXPIRESIN = "renren_access_token_expires";

	private static final String KEY_ACCESS_TOKEN_UID = "renren_uid";

	private static final String KEY_ACCESS_SESSION_KEY = "renren_access_session_token";

	private static final String KEY_ACCESS_SESSION_SECRET = "renren_access_session_token_secret";

	public static final String AUTHORIZE_URL = "https://graph.renren.com/oauth/authorize";

	String RESTSERVER_URL = "https://api.renren.com/restserver.do";

	private static final String SESSION_KEY_URL = "https://graph.renren.com/renren_api/session_key";

	private long userId;

	private String sessionKey;

	private String sessionSecret;

	/**
	 * Absolute expiry in epoch milliseconds, set by getSessionKey or restored from preferences; it
	 * stays 0 until then.
	 */
	private long expireTime;

	/**
	 * The key and secret are copied from RenrenHelper at construction, so values loaded later by
	 * setConfig do not reach an object that already exists.
	 */
	public RenrenOAuthObject(Context context) {
		super(RenrenHelper.API_KEY, RenrenHelper.API_SECRET);
		setAuthorize(AUTHORIZE_URL, redirectUrl);
		setChannel(3);
	}

	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * authorized is true when the callback URL has neither "error" nor "error_code", that is, on
	 * success. Only then is an access token stored.
	 */
	public boolean parseOAuth(Context context, Intent data) {
		boolean authorized = false;
		// The callback intent carries the whole redirect URL under "access_token_url".
		// Utils.parseUrl turns its parameters into a Bundle, and error, access_token and
		// expires_in are looked up there.
		String access_token_url = data.getStringExtra("access_token_url");
		Bundle queryMap = Utils.parseUrl(access_token_url);
		String error = queryMap.getString("error");
		String error_code = queryMap.getString("error_code");

		if (error != null || error_code != null) {
			// authorize failed.
			authorized = false;
		} else {
			authorized = true;
		}
		if (authorized) {
			String token = queryMap.getString("access_token");
			// expires_in is handed to AccessToken as a raw string; it is separate from expireTime,
			// which only getSessionKey computes.
			String expiresIn = queryMap.getString("expires_in");

			this.accessToken = new AccessToken(token);
			this.accessToken.setExpiresIn(expiresIn);
			Logger.e("Expires : " + accessToken.getExpiresIn());
		}
		return authorized;
	}

	@Override
	public boolean onAuthorizeCallBack(int requestCode, int resultCode,
			Intent data) {
		// The inherited activity field is passed as the context, not anything taken from
		// requestCode or resultCode.
		return parseOAuth(activity, data);
	}

	@Override
	public boolean needSecondaryAuthorize() {
		return true;
	}

	@Override
	public void onSecondaryAuthorize(Context context) {
		// saveToken must run after getSessionKey, because it writes the session key, secret, user
		// id and expiry that getSessionKey just filled. On failure only the stored preferences are
		// cleared; the in-memory fields stay as they were.
		try {
			getSessionKey(context);
			saveToken(context);
		} catch (OAuth20Exception e) {
			e.printStackTrace();
			clearSession(context);
		}
	}

	public long getCurrentUid() {
		return userId;
	}

	@Override
	public int getRequestCode() {
		return 18273;
	}

	private void getSessionKey(Context context) throws OAuth20Exception {
		if (accessToken == null || accessToken.getToken() == null) {
			throw new OAuth20Exception("accessToken is null");
		}
		Param p = new Param();
		p.append("oauth_token", accessToken.getToken());
		String sk = Utils.openUrl(SESSION_KEY_URL, "POST", p);
		try {
			JSONObject obj = new JSONObject(sk);
			// The null fallback means a response without an "error" member goes on to parsing. A
			// response with one is thrown whole as the exception message.
			String error = obj.optString("error", null);
			if (error != null) {
				throw new OAuth20Exception(obj.toString());
			}
			sessionKey = obj.getJSONObject("renren_token").getString(
					"session_key");
			sessionSecret = obj.getJSONObject("renren_token").getString(
					"session_secret");
			userId = obj.getJSONObject("user").getLong("id");
			// expires_in is in seconds. For example, 2592000 becomes 2,592,000,000 ms, and that is
			// added to the current time. The 1000L keeps the product in long arithmetic.
			long expires = obj.getJSONObject("renren_token").getLong(
					"expires_in") * 1000L;
			long current = System.currentTimeMillis();
			expireTime = current + expires;
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed response is rethrown as OAuth20Exception, so onSecondaryAuthorize's
			// handler clears the session in that case.
			throw new OAuth20Exception(e.getMessage());
		}
	}

	@Override
	protected Param getAuthorizeParam() {
		Param parameters = new Param();
		parameters.append("client_id", getConsumerKey());
		// response_type "token" asks for the token to come back directly in the redirect URL,
		// which is where parseOAuth looks for it.
		parameters.append("response_type", "token");
		parameters.append("redirect_uri", getRedirectUrl());
		parameters.append("display", "mobile");

		String[] permissions = { "send_invitation", "publish_feed" };
		if (permissions != null && permissions.length > 0) {
			// Scopes are joined with single spaces, giving "send_invitation publish_feed".
			String permissionsStr = TextUtils.join(" ", permissions);
			parameters.append("scope", permissionsStr);
		}
		return parameters;
	}

	@Override
	public void saveToken(Context context) {
		// Nothing is written without a token. expireTime and userId are stored as decimal strings,
		// and the session values may be null if the second step has not run.
		if (accessToken != null && accessToken.getToken() != null) {
			SharePersistent.getInstance().savePerference(context,
					KEY_ACCESS_TOKEN, accessToken.getToken());
			SharePersistent.getInstance().savePerference(context,
					KEY_ACCESS_TOKEN_EXPIRESIN, expireTime + "");
			SharePersistent.getInstance().savePerference(context,
					KEY_ACCESS_TOKEN_UID, userId + "");
			SharePersistent.getInstance().savePerference(context,
					KEY_ACCESS_SESSION_KEY, sessionKey);
			SharePersistent.getInstance().savePerference(context,
					KEY_ACCESS_SESSION_SECRET, sessionSecret);
		}
	}

	@Override
	public void restoreToken(Context context) {
		String accessTokenStr = SharePersistent.getInstance().getPerference(
				context, KEY_ACCESS_TOKEN);
		// Only the access-token entry is checked. The other four are expected to hold the values
		// saveToken wrote alongside it.
		if (accessTokenStr != null && !accessTokenStr.equals("")) {
			accessToken = new AccessToken(accessTokenStr);
			expireTime = Long.parseLong(SharePersistent.getInstance()
					.getPerference(context, KEY_ACCESS_TOKEN_EXPIRESIN));
			userId = Integer.parseInt(SharePersistent.getInstance()
					.getPerference(context, KEY_ACCESS_TOKEN_UID));
			sessionKey = SharePersistent.getInstance().getPerference(context,
					KEY_ACCESS_SESSION_KEY);
			sessionSecret = SharePersistent.getInstance().getPerference(
					context, KEY_ACCESS_SESSION_SECRET);
		} else {
			// With no stored token, the leftover preference entries are removed. Fields already in
			// memory are not reset.
			clearSession(context);
		}
	}

	@Override
	public boolean isSessionKeyValid(Context context) {
		// The in-memory values are tried first; preferences are read only when they are missing or
		// expired. A fresh object has expireTime 0, so the time check fails and a restore is
		// always attempted.
		if (sessionKey == null || sessionSecret == null
				|| System.currentTimeMillis() >= expireTime) {
			restoreToken(context);
			if (sessionKey == null || sessionSecret == null
					|| System.currentTimeMillis() >= expireTime) {
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	public void clearSession(Context context) {
		// Only the persisted entries are deleted. The fields keep their values, so
		// isSessionKeyValid can still pass from memory until expireTime is reached.
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_TOKEN);
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_TOKEN_EXPIRESIN);
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_TOKEN_UID);
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_SESSION_KEY);
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_SESSION_SECRET);
	}

	/**
	 * Only the missing-token case throws. A failure during the request itself is caught, and the
	 * method returns "".
	 */
	public String getUserInfo(Context context) throws OAuth20Exception {
		String result = "";
		if (accessToken == null || accessToken.getToken() == null) {
			throw new OAuth20Exception("accessToken is null");
		}
		try {
			Param params = new Param();
			params.append("method", "users.getInfo");
			params.append("access_token", accessToken.getToken());
			params.append("session_key", sessionKey);
			params.append("format", "json");
			prepareParams(params);
			result = Utils.openUrl(context, RESTSERVER_URL, "POST", params, "",
					"", accessToken);
			Logger.e("result : " + result);
		} catch (OAuth20Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unlike getUserInfo, a request failure is logged and rethrown as a new OAuth20Exception
	 * carrying the same message.
	 */
	public String updateStatus(Context context, String content)
			throws OAuth20Exception {
		String result = "";
		if (accessToken == null || accessToken.getToken() == null) {
			throw new OAuth20Exception("accessToken is null");
		}
		try {
			Param params = new Param();
			params.append("method", "status.set");
			params.append("access_token", accessToken.getToken());
			params.append("session_key", sessionKey);
			params.append("format", "json");
			params.append("status", content);
			prepareParams(params);
			result = Utils.openUrl(context, RESTSERVER_URL, "POST", params, "",
					"", accessToken);
			Logger.e("result : " + result);
		} catch (OAuth20Exception e) {
			Logger.w(e);
			throw new OAuth20Exception(e.getMessage());
		}
		return result;
	}

	/**
	 * Adds the fixed API fields, a millisecond call_id, and then "sig". sig must come last because
	 * it is computed over every other pair. For example, pairs a=1 and b=2 with secret s are
	 * signed as md5("a=1b=2s").
	 */
	private void prepareParams(Param params) {
		params.append("api_key", RenrenHelper.API_KEY);
		params.append("v", "1.0");
		params.append("call_id", String.valueOf(System.currentTimeMillis()));
		params.append("xn_ss", "1");
		StringBuffer sb = new StringBuffer();
		sb.append(toAscString(params));
		sb.append(sessionSecret);
		params.append("sig", md5(sb.toString()));
	}

	/**
	 * 按参数名的字典顺序排序，拼接成 key=value 的字符串（无分隔符）
	 */
	public String toAscString(Param p) {
		ArrayList<NameValuePair> nv = p.toList();
		// String.compareTo orders by UTF-16 code units, so uppercase names come before lowercase
		// ones. Collections.sort is stable, so duplicate names keep their insertion order. Values
		// are joined raw, not URL-encoded.
		Collections.sort(nv, new Comparator<NameValuePair>() {

			@Override
			public int compare(NameValuePair object1, NameValuePair object2) {
				return object1.getName().compareTo(object2.getName());
			}
		});
		StringBuilder sb = new StringBuilder();
		for (int i = 0, size = nv.size(); i < size; i++) {
			NameValuePair nameValue = nv.get(i);
			String key = nameValue.getName();
			String value = nameValue.getValue();
			sb.append(key + "=" + value);
		}
		return sb.toString();
	}

	/**
	 * Returns null for null or whitespace-only input. Any other input is hashed as UTF-8 bytes
	 * into 32 lowercase hex characters.
	 */
	public static String md5(String string) {
		if (string == null || string.trim().length() < 1) {
			return null;
		}
		try {
			return getMD5(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static String getMD5(byte[] source) {
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte tmp[] = md.digest(source);
			char str[] = new char[16 * 2];
			int k = 0;
			// Each of the 16 digest bytes gives two hex characters, high nibble first. The & 0xf
			// mask removes sign extension. For example, byte 0xAB (-85) gives 'a' then 'b'.
			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return s;
	}

	private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
