/*
 * Wraps the Weibo singleton's access token in static methods and persists it through
 * SharePersistent. Each check (isTokenCorrect, getToken, isExpire, hasToken) first reloads the
 * token from preferences through initToken when none is in memory. saveToken and deleteToken write
 * and remove the same four preference keys. The public static profile fields are shared
 * process-wide; userId is written to preferences by saveToken and read back by initToken.
 */
package com.cyveren.social.sinaweibo;

import android.content.Context;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

public class SinaWeibo {

	public static String gender;
	public static String userName;
	public static String userNick;
	public static String location;
	public static String avatarUrl;
	public static String userId;
	public static String password;

	private static Weibo weibo = Weibo.getInstance();

	/**
	 * 判断token是否正确
	 */
	public static boolean isTokenCorrect(Context context) {
		// After this reload attempt, the result comes from the library's isSessionValid, so a
		// stored but expired token gives false.
		if (weibo == null || weibo.getAccessToken() == null) {
			initToken(context);
		}
		if (weibo != null && weibo.isSessionValid()) {
			return true;
		}
		return false;
	}

	public static void setToken(Token t) {
		weibo.setAccessToken(t);
	}

	public static void deleteToken(Context context) {
		weibo.setAccessToken(null);
		SharePersistent.getInstance().deletePerference(context,
				"sina_weibo_token");

		SharePersistent.getInstance().deletePerference(context,
				"sina_weibo_token_secret");

		SharePersistent.getInstance().deletePerference(context,
				"sina_weibo_userid");

		SharePersistent.getInstance().deletePerference(context,
				"sina_weibo_expire");
	}

	public static void saveToken(Context context) {
		// The Weibo instance must already hold a token, or the getAccessToken() calls here
		// dereference null.
		Logger.e("----SinaWeibo.saveToken----" + "getExpiresTime(): "
				+ weibo.getAccessToken().getExpiresTime());
		SharePersistent.getInstance().savePerference(context,
				"sina_weibo_token", weibo.getAccessToken().getToken());

		SharePersistent.getInstance().savePerference(context,
				"sina_weibo_token_secret", weibo.getAccessToken().getSecret());

		SharePersistent.getInstance().savePerference(context,
				"sina_weibo_userid", userId);
		SharePersistent.getInstance().savePerference(context,
				"sina_weibo_expire", weibo.getAccessToken().getExpiresTime()
						+ "");
	}

	public static Token getToken(Context context) {
		if (weibo != null && weibo.getAccessToken() != null) {
			return weibo.getAccessToken();
		} else {
			initToken(context);
			// This may still return null when nothing was stored under "sina_weibo_token".
			return weibo.getAccessToken();
		}
	}

	public static boolean isExpire(Context context) {
		if (weibo == null || weibo.getAccessToken() == null) {
			initToken(context);
		}
		return weibo.isExpire();
	}

	public static boolean hasToken(Context context) {
		if (weibo == null || weibo.getAccessToken() == null) {
			initToken(context);
		}
		return weibo.hasToken();
	}

	private static void initToken(Context context) {
		if (weibo == null) {
			weibo = Weibo.getInstance();
		}
		String token = SharePersistent.getInstance().getPerference(context,
				"sina_weibo_token");
		Logger.e("--------SinaWeibo.initToken----" + "has token : "
				+ !Tools.isEmptyString(token));
		// Only the token string and the expiry are rebuilt here. userId is reloaded only when a
		// token exists.
		if (!Tools.isEmptyString(token)) {
			Token accessToken = new Token(token);
			accessToken.setToken(token);
			String expire = SharePersistent.getInstance().getPerference(
					context, "sina_weibo_expire");
			if (!Tools.isEmptyString(expire)) {
				try {
					// A missing or non-numeric expiry is skipped, and the token is kept without an
					// expiry time being set.
					accessToken.setExpiresTime(Long.parseLong(expire));
				} catch (Exception e) {
				}
			}
			setToken(accessToken);
			userId = SharePersistent.getInstance().getPerference(context,
					"sina_weibo_userid");
		}
	}
}
