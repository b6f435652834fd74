/*
 * Parses a comment response into two lists: recents from result.recent and olds from result.old.
 * Each element goes to ReflectionFactory.fillProperty together with a fresh CommentList.Comment.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecipeComment extends Bean {

	private static final long serialVersionUID = 481749667062139318L;

	public ArrayList<CommentList.Comment> recents = new ArrayList<CommentList.Comment>();

	public ArrayList<CommentList.Comment> olds = new ArrayList<CommentList.Comment>();

	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		// Each array is read in its own try block. A missing or malformed recent array keeps the
		// comments added before the failure and still lets olds be read.
		try {
			JSONArray array = object.getJSONObject("result").getJSONArray("recent");
			for (int i = 0; i < array.length(); i++) {
				CommentList.Comment comment = new CommentList.Comment();
				JSONObject jsonObject = array.getJSONObject(i);
				ReflectionFactory.fillProperty(jsonObject, comment);
				this.recents.add(comment);
			}
		} catch (Exception e) {
		}

		try {
			JSONArray array = object.getJSONObject("result").getJSONArray("old");
			for (int i = 0; i < array.length(); i++) {
				CommentList.Comment comment = new CommentList.Comment();
				JSONObject jsonObject = array.getJSONObject(i);
				ReflectionFactory.fillProperty(jsonObject, comment);
				this.olds.add(comment);
			}
		} catch (Exception e) {
		}
	}

}
