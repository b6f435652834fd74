// Stand-in for the Tencent Open SDK (com.tencent.tauth), for running this app without it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.open.NetworkUnavailableException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * QQ sign-in, share and open API calls, answered by a stand-in service with no network.
 * ACCOUNTS holds the QQ accounts the service knows (open id to access token) and signInAs is the
 * account the user picks at the sign-in screen; null means the user cancels. ANSWERS holds the
 * response a test set for a graph path or for "shareToQQ" / "shareToQzone"; without one the
 * service is not available.
 */
public class Tencent {

	public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
	public static String signInAs;
	public static final Map<String, JSONObject> ANSWERS = new HashMap<String, JSONObject>();

	// Lifetime of a granted token in seconds (90 days).
	static final long TOKEN_LIFETIME = 7776000;

	private static Tencent instance;

	private final String appId;
	private String openId;
	private String accessToken;
	private long expiresIn;

	private Tencent(String appId) {
		this.appId = appId;
	}

	/**
	 * Returns the one instance for this app id, so the session survives between calls.
	 */
	public static Tencent createInstance(String appId, Context context) {
		if (instance == null || !instance.appId.equals(appId)) {
			instance = new Tencent(appId);
		}
		return instance;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		String account = signInAs;
		if (account == null) {
			listener.onCancel();
			return;
		}
		String token = ACCOUNTS.get(account);
		if (token == null) {
			listener.onError(new UiError(-1, "unknown account", account));
			return;
		}
		openId = account;
		accessToken = token;
		expiresIn = System.currentTimeMillis() + TOKEN_LIFETIME * 1000;

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("ret", 0);
		values.put("openid", openId);
		values.put("access_token", accessToken);
		values.put("expires_in", String.valueOf(TOKEN_LIFETIME));
		listener.onComplete(new JSONObject(values));
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
		expiresIn = 0;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresIn;
	}

	public boolean ready(Context context) {
		return isSessionValid() && openId != null;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The time the token expires, in milliseconds.
	 */
	public long getExpiresIn() {
		return expiresIn;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		answer("shareToQQ", listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		answer("shareToQzone", listener);
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		JSONObject response = ANSWERS.get(graphPath);
		if (response == null) {
			listener.onNetworkUnavailableException(new NetworkUnavailableException("service not available"), state);
			return;
		}
		listener.onComplete(response, state);
	}

	private void answer(String name, IUiListener listener) {
		JSONObject response = ANSWERS.get(name);
		if (response == null) {
			listener.onError(new UiError(-1, "service not available", null));
			return;
		}
		listener.onComplete(response);
	}
}
