/*
 * Parses the "result.tags" array into UserTag entries. Each entry holds an integer count and a Tag
 * built reflectively from its "tag" object. Every element needs both keys, because getInt and
 * getJSONObject throw on an absent key, which stops the list partway.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTagList extends Bean {

	private static final long serialVersionUID = 3963213556934726346L;

	public ArrayList<UserTag> tags = new ArrayList<UserTag>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray ja = result.getJSONObject("result").getJSONArray("tags");
		for (int i = 0; i < ja.length(); i++) {
			UserTag ut = new UserTag();
			ut.onParseJson(ja.getJSONObject(i));
			tags.add(ut);
		}
	}

	public static class UserTag extends Bean {

		private static final long serialVersionUID = -4652925711435135988L;

		public int count;
		public RecipeList.Tag tag;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			// A failure here propagates out of the outer loop, leaving the tags parsed so far in
			// the list.
			count = result.getInt("count");
			tag = (RecipeList.Tag) ReflectionFactory.create(result.getJSONObject("tag"), RecipeList.Tag.class);
		}
	}

}
