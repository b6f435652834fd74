/*
 * Turns a response's "result" object into two lists. Each "users" entry becomes a
 * com.cyveren.bean.UserBean, filled reflectively, and picks up optional relationship, auid and
 * anick values from the entry. Each "nonusers" entry is filled the same way into the nested
 * photo/nick/auid type. Both arrays are required: getJSONArray throws when one is absent, which
 * fails the parse.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialUsersBean extends Bean {

	private static final long serialVersionUID = 6228838981601795463L;

	public ArrayList<com.cyveren.bean.UserBean> users = new ArrayList<com.cyveren.bean.UserBean>();
	public ArrayList<SocialUserBean> nonusers = new ArrayList<SocialUserBean>();;
	

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray ja = result.getJSONObject("result").getJSONArray("users");
		for (int i = 0; i < ja.length(); i++) {
			com.cyveren.bean.UserBean friend = new com.cyveren.bean.UserBean();
			JSONObject friendObj = ja.getJSONObject(i);
			// Some entries wrap the profile in a "user" object. The relationship fields below are
			// still read from the outer entry.
			if (friendObj.has("user")) {
				ReflectionFactory.fillProperty(friendObj.getJSONObject("user"), friend);
			} else {
				ReflectionFactory.fillProperty(friendObj, friend);
			}
			if (friendObj.has("relationship")) {
				friend.relationship = friendObj.getInt("relationship");
			}
			if (friendObj.has("auid")){
				friend.auid = friendObj.getInt("auid");
			}
			if (friendObj.has("anick")){
				friend.anick = friendObj.getString("anick");
			}
			// Lists are never cleared, so parsing twice into one instance appends to them.
			users.add(friend);
		}
		ja = result.getJSONObject("result").getJSONArray("nonusers");
		for (int i = 0; i < ja.length(); i++) {
			SocialUserBean nonuser = new SocialUserBean();
			if (ja.getJSONObject(i).has("user")) {
				ReflectionFactory.fillProperty(ja.getJSONObject(i).getJSONObject("user"), nonuser);
			} else {
				ReflectionFactory.fillProperty(ja.getJSONObject(i), nonuser);
			}
			nonusers.add(nonuser);
		}
	}
	
	public static class SocialUserBean extends Bean{
		private static final long serialVersionUID = -446483196745879030L;
		
		public String user_photo;
		public String nick;
		public int auid;
	}
	
}
