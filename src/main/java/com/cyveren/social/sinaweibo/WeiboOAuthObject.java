package com.cyveren.social.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.oauth20.AccessToken;
import com.cyveren.lib.oauth20.OAuthObject;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.SocialHelper;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;

/**
 * Sina Weibo login through the OAuth 2.0 implicit grant in the app's own web activity, used by
 * the web pages' share calls. The keys are WeiboHelper's, so WeiboHelper.setConfig must have run.
 */
public class WeiboOAuthObject extends OAuthObject {

	/**
	 * The authorize request's base address; getAuthorizeParam adds the query.
	 */
	public static final String AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize";

	/**
	 * Sent as redirect_uri. When the sign-in page reaches this address, the token is in its
	 * fragment, which onAuthorizeCallBack reads from the "access_token_url" extra.
	 */
	private static final String REDIRECT_URL = "http://www.recipes.example";

	/**
	 * Both keys are written by saveToken and removed by clearSession.
	 */
	private static final String KEY_ACCESS_TOKEN = "weibo_oauth_access_token";

	private static final String KEY_ACCESS_TOKEN_EXPIRES = "weibo_oauth_access_token_expires";

	private Context context;

	public WeiboOAuthObject(Context context) {
		super(WeiboHelper.CONSUMER_KEY, WeiboHelper.CONSUMER_SECRET);
		this.context = context;
		setAuthorize(AUTHORIZE_URL, REDIRECT_URL);
		setChannel(1);
	}

	@Override
	protected Param getAuthorizeParam() {
		Param parameters = new Param();
		parameters.append("client_id", getConsumerKey());
		// The implicit grant returns the token in the redirect itself, so no code exchange follows
		// and the consumer secret is never sent.
		parameters.append("response_type", "token");
		parameters.append("redirect_uri", getRedirectUrl());
		parameters.append("display", "mobile");
		return parameters;
	}

	/**
	 * Reads access_token and expires_in from the fragment of the redirect URL and saves them. True
	 * when a token was given; an "error" or "error_code" in the URL gives false.
	 */
	@Override
	public boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
		Bundle values = Utils.parseUrl(data.getStringExtra("access_token_url"));
		String token = values.getString("access_token");
		// Either key can signal a failure, and an empty token also counts as one.
		if (values.getString("error") != null || values.getString("error_code") != null || Tools.isEmptyString(token)) {
			return false;
		}
		accessToken = new AccessToken(token);
		accessToken.setExpiresIn(values.getString("expires_in"));
		saveToken(context);
		return true;
	}

	@Override
	public void saveToken(Context context) {
		// Nothing is written without a token, so a failed grant leaves the saved login as it was.
		if (accessToken == null || accessToken.getToken() == null) {
			return;
		}
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN, accessToken.getToken());
		// Saved as text; restoreToken reads it back with Long.parseLong, so it must be a whole
		// number.
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN_EXPIRES, "" + accessToken.getExpiresIn());
	}

	@Override
	public void restoreToken(Context context) {
		String token = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN);
		if (Tools.isEmptyString(token)) {
			// This also drops a token held in memory when nothing is saved.
			accessToken = null;
			return;
		}
		accessToken = new AccessToken(token);
		String expires = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN_EXPIRES);
		// Without a saved lifetime the token's expiry is left unset.
		if (!Tools.isEmptyString(expires)) {
			accessToken.setExpiresIn(Long.parseLong(expires));
		}
	}

	@Override
	public void clearSession(Context context) {
		// Only the saved keys go; accessToken in memory is kept and uploadPicUrl goes on using it.
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN);
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN_EXPIRES);
	}

	/**
	 * Posts content, with the picture at imageUrl when one is given (statuses/upload_url_text),
	 * else as plain text (statuses/update), through the Weibo SDK's request runner. The answer is
	 * only logged.
	 */
	public void uploadPicUrl(Context context, String content, String imageUrl) {
		// The saved login is read only when none is held in memory.
		if (accessToken == null) {
			restoreToken(context);
		}
		if (accessToken == null) {
			Logger.e("WeiboOAuthObject.uploadPicUrl : not authorized");
			return;
		}
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", accessToken.getToken());
		params.add("status", content);
		String url = Weibo.SERVER + "statuses/update.json";
		// A null or empty imageUrl posts text only.
		if (!Tools.isEmptyString(imageUrl)) {
			params.add("url", imageUrl);
			url = Weibo.SERVER + "statuses/upload_url_text.json";
		}
		// The answer goes to a listener that ignores it, so the caller never learns whether the
		// post succeeded.
		new AsyncWeiboRunner(Weibo.getInstance()).request(context, url, params, "POST", new SocialHelper.EmptyWeiboListener());
	}
}
