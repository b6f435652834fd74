/*
 * Builds a user search result list from result.users, copying each entry's "user" object into a
 * new UserBean and storing the sibling "relationship" int on that bean.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserBean extends Bean {
	private static final long serialVersionUID = 2276683682634660834L;

	public ArrayList<UserBean> searchBeans = new ArrayList<UserBean>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject result = jsonObject.getJSONObject("result");
		JSONArray results = result.getJSONArray("users");
		for (int i = 0; i < results.length(); i++) {
			UserBean temp = new UserBean();
			ReflectionFactory.fillProperty(results.getJSONObject(i).getJSONObject("user"), temp);
			// Unlike UserList, relationship is required here: an entry without it throws and stops
			// the parse, leaving earlier entries in searchBeans.
			temp.relationship = results.getJSONObject(i).getInt("relationship");
			searchBeans.add(temp);
		}

	}
}
