// Stand-in for the Tencent Open SDK (com.tencent.tauth), for running this app without it.
package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

import java.util.Map;

import org.json.JSONException;

/**
 * Qzone open API calls answered by a stand-in service with no network, from the accounts in
 * Tencent.ACCOUNTS. openid looks the token up; the other calls need the token the service granted
 * to the open id, or are refused. userInfo gives the account's profile (its nickname is its open
 * id), addShare and uploadPic keep the post in Tencent.POSTS and accept it.
 */
public class TencentOpenAPI {

	public static void openid(String accessToken, Callback callback) {
		for (Map.Entry<String, String> account : Tencent.ACCOUNTS.entrySet()) {
			if (account.getValue().equals(accessToken)) {
				callback.onSuccess(new OpenId(account.getKey()));
				return;
			}
		}
		callback.onFail(-1, "invalid access token");
	}

	public static void userInfo(String accessToken, String appId, String openId, Callback callback) {
		if (!Tencent.granted(openId, accessToken)) {
			callback.onFail(100016, "access token check failed");
			return;
		}
		callback.onSuccess(new UserInfo(openId));
	}

	public static void addShare(String accessToken, String appId, String openId, Bundle params, Callback callback) {
		post("add_share", accessToken, openId, params, callback);
	}

	public static void uploadPic(String accessToken, String appId, String openId, Bundle params, Callback callback) {
		post("upload_pic", accessToken, openId, params, callback);
	}

	private static void post(String api, String accessToken, String openId, Bundle params, Callback callback) {
		if (!Tencent.granted(openId, accessToken)) {
			callback.onFail(100016, "access token check failed");
			return;
		}
		try {
			callback.onSuccess(Tencent.post(openId, api, params));
		} catch (JSONException e) {
			callback.onFail(-4, e.getMessage());
		}
	}
}
