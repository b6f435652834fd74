// Stand-in for the Tencent Weibo Java SDK (com.tencent.weibo), for running this app without it.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import org.json.JSONObject;

/**
 * The signed-in user's profile, answered by a stand-in service with no network: the open id is the
 * account's name and nick.
 */
public class UserAPI {

	public UserAPI(String oauthVersion) {
	}

	public String info(OAuthV2 oAuth, String format) throws Exception {
		if (!granted(oAuth)) {
			return refusal();
		}
		return new JSONObject().put("ret", 0).put("msg", "ok").put("data", new JSONObject()
				.put("openid", oAuth.getOpenid()).put("name", oAuth.getOpenid()).put("nick", oAuth.getOpenid())).toString();
	}

	static boolean granted(OAuthV2 oAuth) {
		String token = OAuthV2AuthorizeWebView.ACCOUNTS.get(oAuth.getOpenid());
		return token != null && token.equals(oAuth.getAccessToken());
	}

	static String refusal() throws Exception {
		return new JSONObject().put("ret", 3).put("errcode", 36).put("msg", "check sign error").toString();
	}
}
