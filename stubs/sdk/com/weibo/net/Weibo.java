// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide Weibo session, signed in through a stand-in service with no network. ACCOUNTS
 * holds the accounts the service knows (uid to access token) and signInAs is the account the user
 * picks at the sign-in screen; null means the user cancels.
 */
public class Weibo {

	public static final String SERVER = "https://api.weibo.com/2/";

	public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
	public static String signInAs;

	// Lifetime of a granted token in seconds (7 days).
	private static final long TOKEN_LIFETIME = 604800;

	private static Weibo instance;
	private static String appKey = "";
	private static String appSecret = "";

	private String redirectUrl;
	private Token accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public static String getAppKey() {
		return appKey;
	}

	public void setupConsumerConfig(String key, String secret) {
		appKey = key;
		appSecret = secret;
	}

	public void setRedirectUrl(String url) {
		redirectUrl = url;
	}

	/**
	 * Signs in as signInAs. On success the new token is set on this session before the listener
	 * gets the values access_token, expires_in (seconds) and uid.
	 */
	public void authorize(Activity activity, WeiboDialogListener listener) {
		// The listener is called before authorize returns, unlike the SDK, which first shows a
		// sign-in dialog and answers once the user leaves it.
		String account = signInAs;
		if (account == null) {
			listener.onCancel();
			return;
		}
		String token = ACCOUNTS.get(account);
		if (token == null) {
			listener.onWeiboException(new WeiboException("unknown account " + account));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
		values.putString("uid", account);

		Token newToken = new Token();
		newToken.setToken(token);
		newToken.setExpiresTime(values.getString("expires_in"));
		accessToken = newToken;

		listener.onComplete(values);
	}

	/**
	 * Sign-in here never goes through another activity, so there is no result to finish.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(Token token) {
		accessToken = token;
	}

	public boolean hasToken() {
		return accessToken != null && accessToken.getToken() != null && accessToken.getToken().length() > 0;
	}

	/**
	 * A token with no expiry time (0) does not expire.
	 */
	public boolean isExpire() {
		return accessToken != null && accessToken.getExpiresTime() != 0
				&& System.currentTimeMillis() >= accessToken.getExpiresTime();
	}

	public boolean isSessionValid() {
		return hasToken() && !isExpire();
	}
}
