/*
 * Parses result.users into UserBean entries, accepting entries that nest the profile under "user"
 * as well as flat entries that are the profile themselves. Optional sibling "relationship" and
 * "new" ints then overwrite the bean. The follower and follow lists fill the same users field from
 * their own arrays.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserList extends Bean {

	private static final long serialVersionUID = -620208520201721847L;

	public ArrayList<UserBean> users = new ArrayList<UserBean>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject object = jsonObject.getJSONObject("result");
		JSONArray arrays = object.getJSONArray("users");
		for (int i = 0; i < arrays.length(); ++i) {
			JSONObject subJsonObject = arrays.getJSONObject(i);

			UserBean superUserBean = new UserBean();
			if (subJsonObject.has("user")) {
				ReflectionFactory.fillProperty(subJsonObject.getJSONObject("user"), superUserBean);
			} else {
				ReflectionFactory.fillProperty(subJsonObject, superUserBean);
			}
			// In the nested form these sibling values win over any relationship or new field
			// inside user, since they are written after the copy.
			if (subJsonObject.has("relationship"))
				superUserBean.relationship = subJsonObject.getInt("relationship");
			if (subJsonObject.has("new")) {
				superUserBean.isNew = subJsonObject.getInt("new");
			}
			users.add(superUserBean);
		}
	}
}
