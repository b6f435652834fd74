// Stand-in for the Tencent Open SDK (com.tencent.tauth), for running this app without it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ sign-in, share and open API calls, answered by a stand-in service with no network.
 * ACCOUNTS holds the QQ accounts the service knows (open id to access token) and signInAs is the
 * account the user picks at the sign-in screen; null means the user cancels. A call with the
 * session's token, when the service granted it, is answered: a share or graph post is kept in
 * POSTS (id, openid, api and the request's values) and accepted, user/get_simple_userinfo gives
 * the account's profile, whose nickname is its open id (the service knows no more of it). A call
 * without a granted token is refused.
 */
public class Tencent {

	public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
	public static String signInAs;
	public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();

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

	/**
	 * The listener runs before login returns and no QQ screen is shown, unlike the SDK; scope is
	 * ignored here.
	 */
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
		share("shareToQQ", params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("shareToQzone", params, listener);
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		try {
			// The listener is called on the calling thread before requestAsync returns, unlike the
			// SDK, which answers from a worker thread; httpMethod is ignored here.
			JSONObject reply = !granted(openId, accessToken) ? new JSONObject().put("ret", 100016).put("msg", "access token check failed")
					: graphPath.equals("user/get_simple_userinfo") ? new JSONObject().put("ret", 0).put("msg", "").put("nickname", openId).put("gender", "")
					: new JSONObject().put("ret", 0).put("msg", "ok").put("data", post(openId, graphPath, params));
			listener.onComplete(reply, state);
		} catch (JSONException e) {
			listener.onJSONException(e, state);
		}
	}

	private void share(String api, Bundle params, IUiListener listener) {
		if (!granted(openId, accessToken)) {
			listener.onError(new UiError(100016, "access token check failed", null));
			return;
		}
		try {
			listener.onComplete(new JSONObject().put("ret", 0).put("id", post(openId, api, params).getString("id")));
		} catch (JSONException e) {
			listener.onError(new UiError(-4, e.getMessage(), null));
		}
	}

	/** Whether the service granted the token to the account. */
	static boolean granted(String openId, String token) {
		return token != null && token.equals(ACCOUNTS.get(openId));
	}

	/** Keeps a post of the account, with the request's values but its file bytes. */
	static synchronized JSONObject post(String openId, String api, Bundle params) throws JSONException {
		JSONObject post = new JSONObject().put("id", String.valueOf(POSTS.size() + 1)).put("openid", openId).put("api", api);
		for (String key : params == null ? new java.util.HashSet<String>() : params.keySet()) {
			if (!(params.get(key) instanceof byte[])) {
				post.put(key, params.get(key));
			}
		}
		POSTS.add(post);
		return post;
	}
}
