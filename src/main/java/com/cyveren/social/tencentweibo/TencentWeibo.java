package com.cyveren.social.tencentweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent Weibo through the SDK's OAuth 2.0 implicit grant. The token, its lifetime, the time it
 * expires and the user's open id are kept in SharePersistent, so every new instance starts with the
 * saved login. The app key is the manifest meta-data "tencent_weibo_key".
 */
public class TencentWeibo {

	private static final String OAUTH_VERSION = "2.a";

	private static final String REDIRECT_URL = "http://www.recipes.example";

	/**
	 * oAuthCallBack ignores every other code, so this must differ from the activity's other
	 * request codes.
	 */
	private static final int REQUEST_CODE = 5255;

	private static final String KEY_ACCESS_TOKEN = "tencent_weibo_access_token";
	private static final String KEY_EXPIRES_IN = "tencent_weibo_expires_in";
	/**
	 * An absolute time in milliseconds, while KEY_EXPIRES_IN holds seconds as the grant gave them.
	 */
	private static final String KEY_EXPIRES_TIME = "tencent_weibo_expires_time";
	private static final String KEY_OPEN_ID = "tencent_weibo_open_id";

	private Context context;

	private OAuthV2 oAuth;

	/**
	 * Listener of a Tencent Weibo call. onComplete gets the API's JSON (for the grant: access_token,
	 * expires_in and openid). The API calls report from a worker thread; the grant reports on the
	 * thread that calls oAuthCallBack.
	 */
	public interface TencentWeiboListener {
		void onComplete(JSONObject response);

		void onError();
	}

	public TencentWeibo(Context context) {
		this.context = context;
		// An empty key is left when the meta-data entry is missing; getString's default covers the
		// absent entry and the NullPointerException catch covers an absent metaData bundle.
		String appKey = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appKey = ai.metaData.getString("tencent_weibo_key", "");
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		oAuth = new OAuthV2(appKey, REDIRECT_URL);
		// Restores the saved login; hasOAuthed decides whether it is still usable.
		oAuth.setAccessToken(SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN));
		oAuth.setExpiresIn(SharePersistent.getInstance().getPerference(context, KEY_EXPIRES_IN));
		oAuth.setOpenid(SharePersistent.getInstance().getPerference(context, KEY_OPEN_ID));
	}

	/**
	 * True while a saved token has not expired.
	 */
	public boolean hasOAuthed() {
		if (Tools.isEmptyString(oAuth.getAccessToken())) {
			return false;
		}
		String expires = SharePersistent.getInstance().getPerference(context, KEY_EXPIRES_TIME);
		// With no saved expiry time the token counts as valid. For example expires_in "7200"
		// granted at time t gives an expiry of t + 7200000.
		return Tools.isEmptyString(expires) || System.currentTimeMillis() < Long.parseLong(expires);
	}

	/**
	 * Opens the SDK's sign-in page. The result comes back to the activity's onActivityResult, which
	 * hands it to oAuthCallBack.
	 */
	public void getOAuthV2ImplicitGrant(Activity activity) {
		Intent intent = new Intent(activity, OAuthV2AuthorizeWebView.class);
		intent.putExtra("oauth", oAuth);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Results of other request codes are ignored. A granted token is saved before
	 * listener.onComplete; a closed or refused sign-in gives listener.onError.
	 */
	public void oAuthCallBack(int requestCode, int resultCode, Intent data, TencentWeiboListener listener) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// data is null when the sign-in page was closed without a result.
		OAuthV2 granted = data == null ? null : (OAuthV2) data.getSerializableExtra("oauth");
		// Only a status of 0 counts as a grant.
		if (resultCode != OAuthV2AuthorizeWebView.RESULT_CODE || granted == null || granted.getStatus() != 0) {
			listener.onError();
			return;
		}
		// The whole object is replaced so later calls carry the granted token and open id.
		oAuth = granted;
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN, oAuth.getAccessToken());
		SharePersistent.getInstance().savePerference(context, KEY_EXPIRES_IN, oAuth.getExpiresIn());
		SharePersistent.getInstance().savePerference(context, KEY_EXPIRES_TIME,
				String.valueOf(System.currentTimeMillis() + Long.parseLong(oAuth.getExpiresIn()) * 1000));
		SharePersistent.getInstance().savePerference(context, KEY_OPEN_ID, oAuth.getOpenid());
		try {
			listener.onComplete(new JSONObject().put("access_token", oAuth.getAccessToken())
					.put("expires_in", oAuth.getExpiresIn()).put("openid", oAuth.getOpenid()));
		} catch (JSONException e) {
			Logger.w(e);
		}
	}

	/**
	 * Removes the saved login. The open id stays readable on this instance, so the unbind that
	 * follows can still name the account.
	 */
	public void deleteToken() {
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN);
		SharePersistent.getInstance().deletePerference(context, KEY_EXPIRES_IN);
		SharePersistent.getInstance().deletePerference(context, KEY_EXPIRES_TIME);
		SharePersistent.getInstance().deletePerference(context, KEY_OPEN_ID);
		// Clearing the token in memory makes hasOAuthed false at once; the open id and expires_in
		// stay on the object.
		oAuth.setAccessToken("");
	}

	public String getOpenId() {
		return oAuth.getOpenid();
	}

	public String getAccessToken() {
		return oAuth.getAccessToken();
	}

	/**
	 * The "expires_in" of the grant, a number of seconds from the moment it was given.
	 */
	public String getExpiresIn() {
		return oAuth.getExpiresIn();
	}

	/**
	 * Posts text, with the picture at picUrl when one is given. On success data.id is the new
	 * post's id.
	 */
	public void sendMsg(final String text, final String picUrl, final TencentWeiboListener listener) {
		request(listener, new Call() {
			@Override
			public String call() throws Exception {
				TAPI api = new TAPI(OAUTH_VERSION);
				if (Tools.isEmptyString(picUrl)) {
					// "json" is asked for because request parses the answer as a JSON object.
					return api.add(oAuth, "json", text, getClientIp());
				}
				return api.addPicUrl(oAuth, "json", text, getClientIp(), picUrl);
			}
		});
	}

	/**
	 * The profile of the signed-in user, under "data" in the response.
	 */
	public void getUserInfo(final TencentWeiboListener listener) {
		request(listener, new Call() {
			@Override
			public String call() throws Exception {
				return new UserAPI(OAUTH_VERSION).info(oAuth, "json");
			}
		});
	}

	private interface Call {
		String call() throws Exception;
	}

	/**
	 * Runs the call on a new thread. Success is a response whose "ret" is 0; any other answer, a
	 * failed call or a missing login goes to listener.onError.
	 */
	private void request(final TencentWeiboListener listener, final Call call) {
		// This check runs on the caller's thread, so a missing login reports onError
		// synchronously, before any thread starts.
		if (!hasOAuthed()) {
			listener.onError();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// json stays null when the call throws or the answer is not JSON; both end in
				// onError.
				JSONObject json = null;
				try {
					String result = call.call();
					Logger.e("TencentWeibo : " + result);
					json = new JSONObject(result);
				} catch (Exception e) {
					Logger.w(e);
				}
				// A missing "ret" falls back to -1 and counts as failure.
				if (json != null && json.optInt("ret", -1) == 0) {
					listener.onComplete(json);
				} else {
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
					// The first match in the order the interfaces are listed, whichever network
					// that is.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		// Sent when no such address is found or the lookup throws.
		return "127.0.0.1";
	}
}
