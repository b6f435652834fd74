// Stand-in for the Tencent Open SDK (com.tencent.tauth), for running this app without it.
package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Qzone open API calls answered by a stand-in service with no network. openid looks the token up
 * in Tencent.ACCOUNTS; the other calls hand back what a test put in ANSWERS under the call's name
 * ("userInfo", "addShare", "uploadPic"), or fail with "service not available".
 */
public class TencentOpenAPI {

	public static final Map<String, Object> ANSWERS = new HashMap<String, Object>();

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
		answer("userInfo", callback);
	}

	public static void addShare(String accessToken, String appId, String openId, Bundle params, Callback callback) {
		answer("addShare", callback);
	}

	public static void uploadPic(String accessToken, String appId, String openId, Bundle params, Callback callback) {
		answer("uploadPic", callback);
	}

	private static void answer(String name, Callback callback) {
		Object result = ANSWERS.get(name);
		if (result == null) {
			callback.onFail(-1, "service not available");
			return;
		}
		callback.onSuccess(result);
	}
}
