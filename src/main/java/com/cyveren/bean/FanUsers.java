/*
 * Parses a follower list from result.fans, where every entry nests the profile under "user" and
 * may carry "relationship" and "new" beside it, appending each built UserBean to the inherited
 * users list.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class FanUsers extends UserList {

	private static final long serialVersionUID = 9211232625744848717L;

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject object = jsonObject.getJSONObject("result");
		JSONArray arrays = object.getJSONArray("fans");
		for (int i = 0; i < arrays.length(); ++i) {
			JSONObject subJsonObject = arrays.getJSONObject(i);
			// Unlike the parent parse, a missing "user" object throws here instead of falling back
			// to the entry itself.
			UserBean superUserBean = (UserBean) ReflectionFactory.create(subJsonObject.getJSONObject("user"), UserBean.class);
			if (subJsonObject.has("relationship"))
				superUserBean.relationship = subJsonObject.getInt("relationship");
			if (subJsonObject.has("new")) {
				superUserBean.isNew = subJsonObject.getInt("new");
			}
			users.add(superUserBean);
		}
	}
}
