/*
 * Wraps the Tencent SDK for login, session queries, user-info requests and sharing to QQ friends
 * or Qzone. Each public method creates its Tencent instance from APP_ID through createInstance
 * instead of keeping a field, so this class holds no session state of its own. Share methods fill
 * a Bundle with the SDK's keys and pass it, with a type constant, to doShare, which makes the SDK
 * call on a new thread; results reach the caller's IUiListener.
 */
package com.cyveren.social.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class QQHelper {

	private static final String APP_ID = "YOUR_QQ_APP_ID";

	/**
	 * Selectors for the branch in doShare; any other value makes the started thread do nothing.
	 */
	private static final int TYPE_QQFriend = 1;
	private static final int TYPE_QZone = 2;
	private static final int TYPE_QQWeibo = 3;

	private static void doShare(final Activity activity, final Bundle params,
			final IUiListener iUiListener, final int type) {
		final Tencent tencent = Tencent.createInstance(APP_ID, activity);

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (type == TYPE_QQFriend) {
					tencent.shareToQQ(activity, params, iUiListener);
				} else if (type == TYPE_QZone) {
					tencent.shareToQzone(activity, params, iUiListener);
				} else if (type == TYPE_QQWeibo) {
					// The weibo branch posts only when the SDK reports the activity is ready;
					// otherwise no request is made and the listener gets no callback.
					if (tencent.ready(activity)) {
						tencent.requestAsync("t/add_pic_t", params, "POST",
								new BaseApiListener(iUiListener), null);
					}
				}
			}
		}).start();

	}

	/**
	 * 判断openid是否已经成功
	 */
	public static boolean hasOAuthed(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);
		// Both a valid session and a non-null openid are required; either one alone yields false.
		if (tencent.isSessionValid() && tencent.getOpenId() != null) {
			return true;
		}
		return false;
	}

	public static String getOpenId(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);

		return tencent.getOpenId();
	}

	public static String getAccessToken(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);

		return tencent.getAccessToken();
	}

	public static long getExpiresin(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);

		return tencent.getExpiresIn();
	}

	/**
	 * qq授权
	 * 
	 * @param activity
	 * @param listener
	 */
	public static void login(Activity activity, IUiListener listener) {
		Tencent tencent = Tencent.createInstance(APP_ID, activity);
		// Requests the "all" scope; the outcome arrives later on the listener, not as a return
		// value.
		tencent.login(activity, "all", listener);
	}

	public static void logout(Context context) {
		// Any exception from creating the instance or logging out is swallowed, so this method
		// never throws.
		try {
			Tencent tencent = Tencent.createInstance(APP_ID, context);
			tencent.logout(context);
		} catch (Exception e) {
		}
	}

	public static void getUserInfo(Context context, IUiListener iUiListener) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);
		// Sends no parameters; BaseApiListener forwards the JSON reply to onComplete or reports
		// any failure as onError(null).
		tencent.requestAsync("user/get_simple_userinfo", null,
				"GET", new BaseApiListener(iUiListener), null);
	}

	public static void shareToQQFriend(Activity activity, String title,
			String targetUrl, String summary, String imageUrl, String appName,
			IUiListener iUiListener) {
		final Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		params.putString("imageUrl", imageUrl);
		params.putString("appName", appName);

		// These two numeric options and appName are set only for QQ friends; shareToQzone sends
		// just the four string fields.
		params.putInt("req_type", 1);
		params.putInt("cflag", 0);

		doShare(activity, params, iUiListener, TYPE_QQFriend);
	}

	public static void shareToQzone(Activity activity, String title,
			String targetUrl, String summary, String imageUrl, String appName,
			IUiListener iUiListener) {
		final Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		params.putString("imageUrl", imageUrl);

		doShare(activity, params, iUiListener, TYPE_QZone);

	}
}
