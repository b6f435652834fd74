/*
 * Holds one OAuth 2.0 client's credentials, authorize and redirect URLs and access token, and
 * leaves token storage, session clearing and the authorize query parameters to subclasses. A
 * caller sets the URLs with setAuthorize, then calls startAuth, which tries trySSO and otherwise
 * starts a web view activity for result, passing both URLs as extras and a request code derived
 * from the class name. isSessionKeyValid calls restoreToken before checking the token and clears
 * the session when the token reports itself invalid.
 */
package com.cyveren.lib.oauth20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Logger;

public abstract class OAuthObject {

	protected String consumerKey;

	protected String consumerSecret;

	protected String requestToken;

	protected String accessTokenUrl;

	protected AccessToken accessToken;

	protected String authorizeUrl;

	protected String redirectUrl;

	protected int errorCode;

	protected String errorMessage;

	protected boolean isSSOConnected;

	protected Runnable authorizeCallback;

	protected Activity activity;

	protected int channel;

	public OAuthObject(final String key, final String secret) {
		consumerKey = key;
		consumerSecret = secret;
	}

	protected abstract Param getAuthorizeParam();

	public abstract void restoreToken(Context context);

	public abstract void saveToken(Context context);

	/**
	 * Must run before startAuth, because getAuthorizeUrl returns null until this sets
	 * authorizeUrl.
	 */
	public void setAuthorize(final String authorizeUrl, final String redirectUrl) {
		this.redirectUrl = redirectUrl;
		// The query string comes from getAuthorizeParam, so any subclass fields it reads must
		// already be set when this is called.
		this.authorizeUrl = authorizeUrl + "?" + Utils.encodeUrl(getAuthorizeParam());
	}

	public void startAuth(final Activity activity, final Class<? extends OAuthWebViewActivity> webAcvitiyClass,
			final Runnable authorizeCallback) {
		this.activity = activity;
		isSSOConnected = trySSO(activity);

		if (!isSSOConnected) {
			final Intent i = new Intent(activity, webAcvitiyClass);
			i.putExtra(OAuthWebViewActivity.KEY_AUTHORIZE_URL, getAuthorizeUrl());
			i.putExtra(OAuthWebViewActivity.KEY_REDIRECT_URL, getRedirectUrl());
			activity.startActivityForResult(i, getRequestCode());
		}

		// The callback is stored whether or not SSO connected; runAuthorizeCallbackTask later runs
		// it on a new thread, not the UI thread.
		this.authorizeCallback = authorizeCallback;
	}

	public void startAuth(final Activity activity, final Class<? extends OAuthWebViewActivity> webAcvitiyClass) {
		startAuth(activity, webAcvitiyClass, null);
	}

	public void runAuthorizeCallbackTask() {
		if (authorizeCallback != null) {
			new Thread(authorizeCallback).start();
		}
	}

	/**
	 * With this default, startAuth always falls back to the web view activity unless a subclass
	 * overrides it.
	 */
	public boolean trySSO(final Activity activity) {
		return false;
	}

	public abstract void clearSession(Context context);

	public boolean onAuthorizeCallBack(final int requestCode, final int resultCode, final Intent data) {
		return false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean needSecondaryAuthorize() {
		return false;
	}

	public void onSecondaryAuthorize(final Context context) {
	}

	public void request(final Context context, final String url, final Param param) {

	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(final int channel) {
		this.channel = channel;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public String getAuthorizeUrl() {
		return authorizeUrl;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getAccessToken() {
		return accessToken == null ? null : accessToken.getToken();
	}

	/**
	 * 判断当前授权的token是否有效
	 */
	public boolean isSessionKeyValid(final Context context) {
		boolean isValid;
		// The check uses whatever restoreToken loads from the context, not only a token already
		// held in memory.
		restoreToken(context);
		if (accessToken == null) {
			isValid = false;
		} else {
			isValid = accessToken.isSessionValid();
			if (!isValid) {
				clearSession(context);
			}
		}
		return isValid;
	}

	public int getRequestCode() {
		// The same class name always yields the same code, so a result can be matched in
		// onAuthorizeCallBack.
		int hashcode = getClass().getName().hashCode();
		// The unsigned shift makes the value non-negative, and the modulo keeps it in 0..65499,
		// which fits in 16 bits; for example, hash -2 becomes 2147483647, then 647.
		hashcode = (hashcode >>> 1) % 65500;
		Logger.e("requestCode : " + hashcode);
		return hashcode;
	}

}
