/*
 * Parses the logged-in user's profile from result.user, or from result itself when there is no
 * nested user object, then collects any social_accounts entries into socialTokens as
 * SocialTokenBean objects.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLoginBean extends Bean {
	private static final long serialVersionUID = -9198545035276586707L;

	public String user_id;

	public String mobile;

	public String nick;

	public String user_photo;

	public String user_large_photo;

	public String user_cover;


	public ArrayList<SocialTokenBean> socialTokens = new ArrayList<SocialTokenBean>();

	public int diaries_count;
	public int dishes_count;
	public int following_count;
	public int recipes_count;
	public int favorites_count;

	public int point;
	public int followers_count;
	public String email;
	public int setted_email;
	public String location;
	public int verified;
	public int gender;
	public String sign;

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject object = null;
		try {
			// Any failure here, such as user being absent or not an object, falls back to result;
			// if result itself is missing, the second call throws out of the parse.
			object = jsonObject.getJSONObject("result").getJSONObject("user");
		} catch (Exception e) {
			object = jsonObject.getJSONObject("result");
		}
		ReflectionFactory.fillProperty(object, this);
		// social_accounts is optional; without it socialTokens stays as it was, empty on a new
		// bean, and found entries keep array order.
		if (object.has("social_accounts")) {
			JSONArray array = object.getJSONArray("social_accounts");
			for (int i = 0; i < array.length(); ++i) {
				SocialTokenBean temp = (SocialTokenBean) ReflectionFactory.create(array.getJSONObject(i),
						SocialTokenBean.class);
				socialTokens.add(temp);
			}
		}
	}
}
