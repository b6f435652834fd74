/*
 * Same parse as the follower list but reads result.follows; each entry must hold a "user" object,
 * and optional "relationship" and "new" ints overwrite the bean's values.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowUsers extends UserList {

	private static final long serialVersionUID = 9211232625744848717L;

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject object = jsonObject.getJSONObject("result");
		JSONArray arrays = object.getJSONArray("follows");
		for (int i = 0; i < arrays.length(); ++i) {
			JSONObject subJsonObject = arrays.getJSONObject(i);
			UserBean superUserBean = (UserBean) ReflectionFactory.create(subJsonObject.getJSONObject("user"), UserBean.class);
			if (subJsonObject.has("relationship"))
				superUserBean.relationship = subJsonObject.getInt("relationship");
			if (subJsonObject.has("new")) {
				superUserBean.isNew = subJsonObject.getInt("new");
			}
			// Entries are appended in array order after any users already in the list, so parsing
			// twice into one instance accumulates.
			users.add(superUserBean);
		}
	}
}
