// Stand-in for the Tencent Weibo Java SDK (com.tencent.weibo), for running this app without it.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Posting, answered by a stand-in service with no network that keeps the posts in POSTS (content,
 * pic_url, openid). A token the service did not grant is refused as the service would, with a
 * non-zero "ret".
 */
public class TAPI {

	public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();

	public TAPI(String oauthVersion) {
	}

	public String add(OAuthV2 oAuth, String format, String content, String clientip) throws Exception {
		return post(oAuth, content, null);
	}

	public String addPicUrl(OAuthV2 oAuth, String format, String content, String clientip, String picUrl) throws Exception {
		return post(oAuth, content, picUrl);
	}

	private static synchronized String post(OAuthV2 oAuth, String content, String picUrl) throws Exception {
		if (!UserAPI.granted(oAuth)) {
			return UserAPI.refusal();
		}
		JSONObject post = new JSONObject().put("id", String.valueOf(POSTS.size() + 1)).put("content", content)
				.put("pic_url", picUrl).put("openid", oAuth.getOpenid());
		POSTS.add(post);
		return new JSONObject().put("ret", 0).put("msg", "ok")
				.put("data", new JSONObject().put("id", post.getString("id")).put("time", System.currentTimeMillis() / 1000))
				.toString();
	}
}
