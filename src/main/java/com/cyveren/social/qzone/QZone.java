/*
 * Wraps QQ sign-in and Qzone posting behind one shared instance bound to the current activity.
 * auth registers a broadcast receiver and opens the TAuthView sign-in screen. When that screen
 * broadcasts a result, AuthReceiver stores the expiry and token, asks TencentOpenAPI for the open
 * id, persists both through saveToken, and reports to the listener on the UI thread. Token, open
 * id and expiry live in static fields mirrored in SharePersistent. getUserInfo, share and
 * uploadPic send whatever those fields hold, and satisfyConditions tells whether they form a
 * filled, unexpired pair.
 */
package com.cyveren.social.qzone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QZone {
	/**
	 * Shared by every instance and by the receiver; the constructor restores the token and open id
	 * from preferences, and they stay null until loaded or saved.
	 */
	public static String mAccessToken;
	public static String mOpenId;
	/**
	 * Absolute expiry time in milliseconds, set only by saveExpiresin; the expiry checks read the
	 * stored preference rather than this field.
	 */
	public static long mExpiresIn;

	private final String CALLBACK = "tencentauth://auth.qq.com";
	private final String APP_ID = "YOUR_QQ_APP_ID";

	private String scope = "add_share,get_user_info";

	private AuthReceiver receiver;

	private Activity activity;

	private static QZone instance;

	/**
	 * Restores the token and open id so an earlier sign-in survives a restart; expiry is not
	 * loaded here.
	 */
	private QZone(Activity activity) {
		this.activity = activity;
		QZone.mAccessToken = SharePersistent.getInstance().getPerference(
				activity, "qzone_access_token");
		QZone.mOpenId = SharePersistent.getInstance().getPerference(activity,
				"qzone_open_id");
		receiver = new AuthReceiver();
	}

	/**
	 * When a different activity is passed, the receiver is unregistered from the old one first,
	 * with the exception ignored because it may not be registered, and the instance is rebound to
	 * the new one.
	 */
	public static QZone getInstance(Activity activity) {
		if (QZone.instance == null) {
			QZone.instance = new QZone(activity);
		} else if (QZone.instance.activity != activity) {
			try {
				QZone.instance.activity
						.unregisterReceiver(QZone.instance.receiver);
			} catch (Exception e) {
			}
			QZone.instance.activity = activity;
		}

		return QZone.instance;
	}

	public static interface OAuthListener {
		void onCompelete();

		void onFailed();
	}

	public void auth(OAuthListener listener) {
		// Each call replaces the listener, so only the latest caller is told of the result.
		receiver.setListener(listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		// Only a sender holding the app's own signature permission, the sign-in screen in this app,
		// can hand in a token.
		activity.registerReceiver(receiver, filter, activity.getPackageName() + ".permission.QZONE_AUTH", null);

		Intent intent = new Intent(activity, TAuthView.class);
		intent.putExtra("client_id", APP_ID);
		intent.putExtra("scope", scope);
		intent.putExtra("target", "_slef");
		intent.putExtra("callback", CALLBACK);
		activity.startActivity(intent);
	}

	/**
	 * Updates the static fields and the preferences together, so later calls and a new instance
	 * see the same pair.
	 */
	public static void saveToken(Context activity, String openId,
			String token) {
		Logger.e("---QZone.saveToken--- openId : " + openId);
		QZone.mAccessToken = token;
		QZone.mOpenId = openId;
		SharePersistent.getInstance().savePerference(activity, "qzone_open_id",
				openId);
		SharePersistent.getInstance().savePerference(activity,
				"qzone_access_token", token);
	}

	public static void saveExpiresin(Context activity, long expires) {
		Logger.e("---QZone.saveExpiresin--- expires : " + expires);
		QZone.mExpiresIn = expires;
		SharePersistent.getInstance().savePerference(activity,
				"qzone_token_expiresin", QZone.mExpiresIn + "");
	}

	// 判断openid是否已经过期
	public boolean hasTokenExpires() {
		// Returns true only while the stored expiry is later than now, for example stored 5000
		// with now at 3000; an empty or unparsable value gives false.
		try {
			String expiresString = SharePersistent.getInstance()
					.getPerference(activity, "qzone_token_expiresin");
			if (Tools.isEmptyString(expiresString))
				return false;
			Long expiresin = Long.parseLong(expiresString);
			return expiresin > System.currentTimeMillis();
		} catch (Exception e) {
			return false;
		}
	}

	// 判断openid是否已经成功
	public boolean satisfyConditions() {
		// Both values must be non-null and non-empty, then the same expiry test applies; a missing
		// expiry makes parseLong throw, which ends in false.
		boolean isOpenIdOK = QZone.mAccessToken != null
				&& QZone.mOpenId != null && !QZone.mAccessToken.equals("")
				&& !QZone.mOpenId.equals("");
		if (isOpenIdOK) {
			try {
				Long expiresin = Long.parseLong(SharePersistent.getInstance()
						.getPerference(activity, "qzone_token_expiresin"));
				return expiresin > System.currentTimeMillis();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * The stored expiry is left in place, but satisfyConditions still returns false because the
	 * token is now null.
	 */
	public void logout() {
		QZone.mAccessToken = null;
		QZone.mOpenId = null;
		SharePersistent.getInstance().deletePerference(activity,
				"qzone_access_token");
		SharePersistent.getInstance()
				.deletePerference(activity, "qzone_open_id");
	}

	public void getUserInfo(Callback callback) {
		TencentOpenAPI.userInfo(QZone.mAccessToken, APP_ID, QZone.mOpenId,
				callback);
	}

	public void share(String title, final String url, final String comment,
			String summary, final String imgUrl, final Callback callback) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		bundle.putString("comment", comment);
		bundle.putString("summary", summary);
		bundle.putString("images", imgUrl);
		bundle.putString("type", "4");// 记录的类型

		TencentOpenAPI
				.addShare(QZone.mAccessToken, APP_ID, QZone.mOpenId, bundle,
						callback);
	}

	public void uploadPic(final String filePath, final String messsage,
			final String imageName, double lat, double lon) {
		Bundle bundle = new Bundle();
		// The file is read whole into memory in 1 KB chunks; if reading throws, the error is
		// logged and picture carries null.
		byte[] buff = null;
		try {
			InputStream is = new FileInputStream(new File(filePath));
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				outSteam.write(buffer, 0, len);
			}
			outSteam.close();
			is.close();
			buff = outSteam.toByteArray();
		} catch (IOException e) {
			Logger.w(e);
		}
		bundle.putByteArray("picture", buff);
		bundle.putString("photodesc", messsage);
		// The .jpg suffix is appended whatever the file actually holds.
		bundle.putString("title", imageName + ".jpg");
		// x carries latitude and y longitude, each as the decimal string from concatenation.
		bundle.putString("x", lat + "");// 纬度
		bundle.putString("y", lon + "");// 经度
		TencentOpenAPI.uploadPic(QZone.mAccessToken, APP_ID, QZone.mOpenId,
				bundle, new Callback() {

					@Override
					public void onSuccess(Object obj) {
						// Toasts go through runOnUiThread so they show on the main thread whatever
						// thread the callback runs on.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Common.showToast(activity, "分享成功", Toast.LENGTH_SHORT);
							}
						});
					}

					@Override
					public void onFail(int ret, final String msg) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Common.showToast(activity, "分享失败：" + msg, Toast.LENGTH_SHORT);
							}
						});
					}
				});
	}

	// 验证的窗口返回的广播接收器
	public class AuthReceiver extends BroadcastReceiver {
		private final String TAG = "AuthReceiver";
		/**
		 * Set by auth and may be null, so each use checks it first.
		 */
		private OAuthListener listener;

		public void setListener(OAuthListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			String error_ret = exts.getString("error");
			String error_des = exts.getString("error_description");
			Log.i(TAG, String.format("expires_in:%s", expires_in));
			if (access_token != null) {
				// The token is held in memory now but persisted only once the open id arrives,
				// through saveToken.
				mAccessToken = access_token;
				try {
					// expires_in is in seconds and becomes an absolute millisecond time: 7200 with
					// now at T stores T + 7200000. A missing or non-numeric value saves no expiry,
					// so satisfyConditions stays false.
					Long expiresin = Long.parseLong(expires_in);
					long expires = System.currentTimeMillis() + expiresin * 1000;
					QZone.saveExpiresin(context, expires);
				} catch (Exception e) {
					;
				}

				TencentOpenAPI.openid(access_token, new Callback() {

					@Override
					public void onSuccess(Object _openid) {
						OpenId openid = (OpenId) _openid;
						QZone.mOpenId = openid.getOpenId();
						Logger.e("mOpenId: " + QZone.mOpenId);
						QZone.saveToken(activity, QZone.mOpenId,
								QZone.mAccessToken);
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Common.showToast(activity, "授权成功", Toast.LENGTH_SHORT);
								if (listener != null) {
									listener.onCompelete();
								}
							}
						});
					}

					@Override
					public void onFail(int ret, final String msg) {
						// On failure mOpenId is not updated, so the new token may sit beside an
						// older open id.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Common.showToast(activity, "授权失败", Toast.LENGTH_SHORT);
								if (listener != null) {
									listener.onFailed();
								}
								TDebug.msg(msg, activity);
							}
						});
					}
				});
			}
			// Runs independently of the token branch, so both can act on one broadcast.
			if (error_ret != null) {
				TDebug.msg("获取access token失败\n错误码: " + error_ret + "\n错误信息: "
						+ error_des, activity);
			}
			try {
				// Unregistering after each broadcast means one auth call yields one result; the
				// exception is ignored if the receiver is already gone.
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
	}
}
