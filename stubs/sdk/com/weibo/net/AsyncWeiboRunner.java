// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to a stand-in service with no network. A request carries the token of its
 * access_token value, or else of the session; a token that Weibo.ACCOUNTS did not grant is
 * refused. Posts (statuses/*) are kept in POSTS (id, uid, text, url, pic) and answered with the
 * status; users/show and friendships/create answer with the profile of the account named by uid,
 * which is its uid (the service knows no more of it).
 */
public class AsyncWeiboRunner {

	public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();

	private final Weibo weibo;

	public AsyncWeiboRunner(Weibo weibo) {
		this.weibo = weibo;
	}

	/**
	 * The listener is called on the calling thread before request returns, unlike the SDK, which
	 * runs each request on a thread of its own.
	 */
	public void request(Context context, String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		String token = params.getValue("access_token");
		if (token == null && weibo.getAccessToken() != null) {
			token = weibo.getAccessToken().getToken();
		}
		String uid = null;
		for (Map.Entry<String, String> account : Weibo.ACCOUNTS.entrySet()) {
			if (account.getValue().equals(token)) {
				uid = account.getKey();
			}
		}
		String api = url.substring(Weibo.SERVER.length());
		try {
			if (uid == null) {
				listener.onError(new WeiboException("invalid_access_token"));
			} else if (api.startsWith("statuses/")) {
				listener.onComplete(post(uid, params).toString());
			} else if ((api.equals("users/show.json") || api.equals("friendships/create.json")) && Weibo.ACCOUNTS.containsKey(params.getValue("uid"))) {
				listener.onComplete(profile(params.getValue("uid")).toString());
			} else {
				listener.onError(new WeiboException("User does not exists!"));
			}
		} catch (JSONException e) {
			listener.onError(new WeiboException(e.getMessage()));
		}
	}

	private static synchronized JSONObject post(String uid, WeiboParameters params) throws JSONException {
		JSONObject post = new JSONObject().put("id", String.valueOf(POSTS.size() + 1)).put("uid", uid)
				.put("text", params.getValue("status")).put("url", params.getValue("url")).put("pic", params.getValue("pic"));
		POSTS.add(post);
		return new JSONObject().put("id", post.getString("id")).put("text", post.getString("text")).put("user", profile(uid));
	}

	private static JSONObject profile(String uid) throws JSONException {
		return new JSONObject().put("id", uid).put("idstr", uid).put("screen_name", uid).put("name", uid).put("gender", "n")
				.put("location", "");
	}

	public interface RequestListener {

		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}
}
