/*
 * Implements a browser-based OAuth 2.0 token flow for Qzone on top of OAuthObject. The authorize
 * request asks for response_type=token, onAuthorizeCallBack parses the returned URL into an
 * AccessToken, and onSecondaryAuthorize, run because needSecondaryAuthorize returns true, fetches
 * openid and client_id and then persists all four values through SharePersistent. restoreToken and
 * clearSession read and delete the same four preference keys. getUserInfo and share call Graph API
 * URLs and only log the result; both need accessToken set first, since they dereference it.
 */
package com.cyveren.social.qzone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.oauth20.AccessToken;
import com.cyveren.lib.oauth20.OAuth20Exception;
import com.cyveren.lib.oauth20.OAuthObject;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;

public class QZoneOAuthObject extends OAuthObject {

	public static final String AUTHORIZE_URL = "https://graph.qq.com/oauth2.0/authorize";

	public static final String key = "YOUR_QQ_APP_ID";
	public static final String secret = "";

	private String redirectUrl = "http://www.foodsite.example";

	private String openId;
	private String clientId;

	/**
	 * saveToken, restoreToken and clearSession must all use these same four keys, or a restored
	 * session would miss values.
	 */
	private final String KEY_ACCESS_TOKEN_EXPIRESIN = "qzone_access_token_expires";
	private final String KEY_ACCESS_TOKEN = "qzone_access_token";
	private final String KEY_ACCESS_TOKEN_OPEN_ID = "qzone_access_token_open_id";
	private final String KEY_ACCESS_TOKEN_CLIENT_ID = "qzone_access_token_client_id";

	public QZoneOAuthObject(Context context) {
		super(key, secret);
		this.setAuthorize(AUTHORIZE_URL, redirectUrl);
		this.setChannel(2);
	}

	@Override
	public boolean isSessionKeyValid(Context context) {
		return super.isSessionKeyValid(context);
	}

	@Override
	protected Param getAuthorizeParam() {
		Param parameters = new Param();
		parameters.append("client_id", this.getConsumerKey());
		// With the token grant, the token comes back in the redirect URL itself, which
		// onAuthorizeCallBack parses, so no code exchange step follows.
		parameters.append("response_type", "token");
		parameters.append("redirect_uri", this.getRedirectUrl());
		parameters.append("display", "mobile");
		return parameters;
	}

	@Override
	public boolean onAuthorizeCallBack(int requestCode, int resultCode,
			Intent data) {
		// The intent must carry an access_token_url extra, or contains throws on null; every '?'
		// is stripped before Utils.parseUrl reads the values.
		String urlStr = data.getStringExtra("access_token_url");
		if (urlStr.contains("?")) {
			urlStr = urlStr.replace("?", "");
		}
		Bundle values = Utils.parseUrl(urlStr);

		String error = values.getString("error");
		String error_code = values.getString("error_code");

		// Success needs both error keys absent; openid is not known yet and is filled in later by
		// onSecondaryAuthorize.
		if (error == null && error_code == null) {
			String token = values.getString("access_token");
			String expires = values.getString("expires_in");
			this.accessToken = new AccessToken(token);
			this.accessToken.setExpiresIn(expires);
			return true;
		}

		return false;
	}

	@Override
	public void saveToken(Context context) {
		// Nothing is written without a token, so a session saved earlier is left intact when a
		// login yields no token.
		if (this.accessToken == null || this.accessToken.getToken() == null)
			return;

		SharePersistent.getInstance().savePerference(context,
				KEY_ACCESS_TOKEN, accessToken.getToken());
		// Expiry is stored as decimal text so restoreToken can read it back with Long.parseLong.
		SharePersistent.getInstance().savePerference(context,
				KEY_ACCESS_TOKEN_EXPIRESIN, "" + accessToken.getExpiresIn());
		SharePersistent.getInstance().savePerference(context,
				KEY_ACCESS_TOKEN_OPEN_ID, openId);
		SharePersistent.getInstance().savePerference(context,
				KEY_ACCESS_TOKEN_CLIENT_ID, clientId);
	}

	@Override
	public void restoreToken(Context context) {
		String token = SharePersistent.getInstance().getPerference(context,
				KEY_ACCESS_TOKEN);
		// A missing or empty token wipes all four keys, so a leftover openid or client_id is never
		// restored on its own.
		if (token == null || token.equals("")) {
			this.clearSession(context);
			return;
		}

		String expires = SharePersistent.getInstance().getPerference(context,
				KEY_ACCESS_TOKEN_EXPIRESIN);

		this.accessToken = new AccessToken(token);
		// Throws NumberFormatException if the expiry key is absent or not numeric while a token is
		// present.
		this.accessToken.setExpiresIn(Long.parseLong(expires));

		openId = SharePersistent.getInstance().getPerference(context,
				KEY_ACCESS_TOKEN_OPEN_ID);
		clientId = SharePersistent.getInstance().getPerference(context,
				KEY_ACCESS_TOKEN_CLIENT_ID);
	}

	@Override
	public void clearSession(Context context) {
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_TOKEN);
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_TOKEN_EXPIRESIN);
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_TOKEN_OPEN_ID);
		SharePersistent.getInstance().deletePerference(context,
				KEY_ACCESS_TOKEN_CLIENT_ID);
	}

	@Override
	public boolean needSecondaryAuthorize() {
		return true;
	}

	@Override
	public void onSecondaryAuthorize(Context context) {
		// Uses the token to look up the account's openid and client_id; the reply is decoded as
		// URL-encoded key-value pairs.
		String url = "https://graph.z.qq.com/moc2/me";
		Param p = new Param();
		p.append("access_token", this.accessToken.getToken());
		String result;
		try {
			result = Utils.openUrl(context, url, "GET", p, "", "",
					accessToken);
			Logger.e("onGetSession : " + result);
			Bundle bundle = Utils.decodeUrl(result);
			openId = bundle.getString("openid");
			clientId = bundle.getString("client_id");
			// Saving only after openId and clientId are set keeps all four keys written together;
			// on an OAuth20Exception the error is logged and nothing is saved here.
			saveToken(context);
		} catch (OAuth20Exception e) {
			Logger.w(e);
		}
	}

	@Override
	public void request(Context context, String url, Param param) {
		super.request(context, url, param);
		// A user-info call follows every base request; its result is only logged.
		this.getUserInfo(context);
	}

	// 以下是将授权系统中的三个参数加入请求中
	private void prepareParams(Param params) {
		params.append("access_token", this.accessToken.getToken());
		params.append("oauth_consumer_key", key);
		params.append("openid", openId);
	}

	public void getUserInfo(Context context) {
		String url = "https://graph.qq.com/user/get_user_info";
		Param p = new Param();
		p.append("access_token", this.accessToken.getToken());
		p.append("oauth_consumer_key", key);
		p.append("openid", openId);
		String result;
		try {
			result = Utils.openUrl(context, url, "GET", p, null, null,
					accessToken);
			Logger.e("result :  " + result);
		} catch (OAuth20Exception e) {
			Logger.w(e);
		}
	}

	public void share(Context context) {
		String url = "https://graph.qq.com/share/add_share";
		Param p = new Param();
		p.append("title", "\ufffd\ufffd\ufffd\ufffd");
		p.append("url", "http://www.foodsite.example/diet/detail/572778");
		p.append("site", "www.foodsite.example");
		p.append("fromurl", "http://www.foodsite.example/diet/detail/572778");
		p.append("images",
				"http://imgs.foodsite.example/upload/diet/0/2/0/024e8204fb56cb78dc520b24740367d0.jpg");

		// Credentials are appended after the share fields; openid must already be known from
		// onSecondaryAuthorize, or restored.
		prepareParams(p);

		String result;
		try {
			result = Utils.openUrl(context, url, "POST", p, "", "",
					accessToken);
			Logger.e("result :  " + result);
		} catch (OAuth20Exception e) {
			Logger.w(e);
		}
	}
}
