package com.cyveren.social.tencentweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyveren.lib.OAuthWebActivity;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.oauth20.AccessToken;
import com.cyveren.lib.oauth20.OAuth20Exception;
import com.cyveren.lib.oauth20.OAuthObject;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent Weibo through its OAuth 2.0 implicit grant. The token, its expiry and the user's open
 * id are kept in SharePersistent, so every new instance starts with the saved login.
 * The app key is read from the manifest meta-data "tencent_weibo_key".
 */
public class TencentWeibo extends OAuthObject {

	public static final String AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize";

	private static final String API_URL = "https://open.t.qq.com/api/";

	private static final String REDIRECT_URL = "http://www.recipes.example";

	private static final String KEY_ACCESS_TOKEN = "tencent_weibo_access_token";
	private static final String KEY_ACCESS_TOKEN_EXPIRES = "tencent_weibo_access_token_expires";
	private static final String KEY_EXPIRES_IN = "tencent_weibo_expires_in";
	private static final String KEY_OPEN_ID = "tencent_weibo_open_id";

	private Context context;

	private String openId;

	private String expiresIn;

	public TencentWeibo(Context context) {
		super(getAppKey(context), "");
		this.context = context;
		setAuthorize(AUTHORIZE_URL, REDIRECT_URL);
		setChannel(5);
		restoreToken(context);
	}

	/**
	 * Listener of a Tencent Weibo call. onComplete gets the API's JSON (for the grant, the values
	 * of the redirect). The API calls report from a worker thread; the grant reports on the
	 * thread that calls oAuthCallBack.
	 */
	public interface TencentWeiboListener {
		void onComplete(JSONObject response);

		void onError();
	}

	private static String getAppKey(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return ai.metaData.getString("tencent_weibo_key", "");
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return "";
	}

	@Override
	protected Param getAuthorizeParam() {
		Param parameters = new Param();
		parameters.append("client_id", getConsumerKey());
		parameters.append("response_type", "token");
		parameters.append("redirect_uri", getRedirectUrl());
		return parameters;
	}

	/**
	 * True while a saved token has not expired. An expired one is removed.
	 */
	public boolean hasOAuthed() {
		return isSessionKeyValid(context);
	}

	/**
	 * Opens the authorize page. The result comes back to the activity's onActivityResult, which
	 * hands it to oAuthCallBack.
	 */
	public void getOAuthV2ImplicitGrant(Activity activity) {
		startAuth(activity, OAuthWebActivity.class);
	}

	/**
	 * Results of other request codes are ignored. A granted token is saved before
	 * listener.onComplete; a cancelled or refused grant gives listener.onError.
	 */
	public void oAuthCallBack(int requestCode, int resultCode, Intent data, TencentWeiboListener listener) {
		if (requestCode != getRequestCode()) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && onAuthorizeCallBack(requestCode, resultCode, data)) {
			saveToken(context);
			JSONObject json = new JSONObject();
			try {
				json.put("access_token", getAccessToken());
				json.put("expires_in", expiresIn);
				json.put("openid", openId);
			} catch (JSONException e) {
				Logger.w(e);
			}
			listener.onComplete(json);
		} else {
			listener.onError();
		}
	}

	/**
	 * Reads access_token, expires_in (seconds) and openid from the redirect URL, which carries
	 * them in its fragment. True when a token was given.
	 */
	@Override
	public boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
		String url = data.getStringExtra("access_token_url");
		if (url == null) {
			return false;
		}
		Bundle values = Utils.parseUrl(url);
		String token = values.getString("access_token");
		if (Tools.isEmptyString(token)) {
			return false;
		}
		expiresIn = values.getString("expires_in");
		openId = values.getString("openid");
		accessToken = new AccessToken(token);
		accessToken.setExpiresIn(expiresIn);
		return true;
	}

	@Override
	public void saveToken(Context context) {
		if (accessToken == null || accessToken.getToken() == null) {
			return;
		}
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN, accessToken.getToken());
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN_EXPIRES, "" + accessToken.getExpiresIn());
		SharePersistent.getInstance().savePerference(context, KEY_EXPIRES_IN, expiresIn);
		SharePersistent.getInstance().savePerference(context, KEY_OPEN_ID, openId);
	}

	@Override
	public void restoreToken(Context context) {
		String token = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN);
		if (Tools.isEmptyString(token)) {
			accessToken = null;
			return;
		}
		accessToken = new AccessToken(token);
		String expires = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN_EXPIRES);
		if (!Tools.isEmptyString(expires)) {
			accessToken.setExpiresIn(Long.parseLong(expires));
		}
		expiresIn = SharePersistent.getInstance().getPerference(context, KEY_EXPIRES_IN);
		openId = SharePersistent.getInstance().getPerference(context, KEY_OPEN_ID);
	}

	@Override
	public void clearSession(Context context) {
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN);
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN_EXPIRES);
		SharePersistent.getInstance().deletePerference(context, KEY_EXPIRES_IN);
		SharePersistent.getInstance().deletePerference(context, KEY_OPEN_ID);
	}

	/**
	 * Removes the saved login. The open id stays readable on this instance, so the unbind that
	 * follows can still name the account.
	 */
	public void deleteToken() {
		clearSession(context);
		accessToken = null;
	}

	public String getOpenId() {
		return openId;
	}

	/**
	 * The "expires_in" of the grant, a number of seconds from the moment it was given.
	 */
	public String getExpiresIn() {
		return expiresIn;
	}

	/**
	 * Posts text, with the picture at picUrl when one is given (t/add_pic_url), else as plain text
	 * (t/add). On success data.id is the new post's id.
	 */
	public void sendMsg(final String text, final String picUrl, final TencentWeiboListener listener) {
		Param params = new Param();
		params.append("content", text);
		if (Tools.isEmptyString(picUrl)) {
			request("t/add", "POST", params, listener);
		} else {
			params.append("pic_url", picUrl);
			request("t/add_pic_url", "POST", params, listener);
		}
	}

	/**
	 * The profile of the logged-in user, under "data" in the response.
	 */
	public void getUserInfo(final TencentWeiboListener listener) {
		request("user/info", "GET", new Param(), listener);
	}

	/**
	 * Runs the API call on a new thread. Success is a response whose "ret" is 0; any other
	 * answer, a failed connection or a missing login goes to listener.onError.
	 */
	private void request(final String api, final String method, final Param params, final TencentWeiboListener listener) {
		if (accessToken == null || accessToken.getToken() == null) {
			listener.onError();
			return;
		}
		params.append("oauth_consumer_key", getConsumerKey());
		params.append("access_token", accessToken.getToken());
		params.append("openid", openId);
		params.append("clientip", getClientIp());
		params.append("oauth_version", "2.a");
		params.append("scope", "all");
		params.append("format", "json");
		new Thread() {
			@Override
			public void run() {
				try {
					String result = Utils.openUrl(API_URL + api, method, params);
					Logger.e("TencentWeibo " + api + " : " + result);
					JSONObject json = new JSONObject(result);
					if (json.optInt("ret", -1) == 0) {
						listener.onComplete(json);
					} else {
						listener.onError();
					}
				} catch (OAuth20Exception e) {
					Logger.w(e);
					listener.onError();
				} catch (JSONException e) {
					Logger.w(e);
					listener.onError();
				}
			}
		}.start();
	}

	/**
	 * The API asks for the client's IP: the first IPv4 address of the device that is not the
	 * loopback one.
	 */
	private static String getClientIp() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Logger.w(e);
		}
		return "127.0.0.1";
	}
}
