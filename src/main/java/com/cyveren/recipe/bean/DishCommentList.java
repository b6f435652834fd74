/*
 * Parses dish comments from a "comments" array, optionally wrapped in "result". Each DishComment
 * gets its fields by reflection plus a required author built as a UserBean.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DishCommentList extends Bean {
	private static final long serialVersionUID = -4247172450454944436L;
	
	public ArrayList<DishComment> comments = new ArrayList<DishCommentList.DishComment>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// If "result" is missing or is not an object, the exception is ignored and the original
		// object is used as the payload.
		try {
			result = result.getJSONObject("result");
		} catch (Exception e) {
		}

		JSONArray jsonArray = result.getJSONArray("comments");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			DishComment comment = new DishComment();
			comment.onParseJson(jsonObj);
			
			comments.add(comment);
		}
	}
	
	public static class DishComment extends Bean{

		private static final long serialVersionUID = -5608483547419275535L;
		
		public int id;
		public int parentId;
		public int dish_id;
		public String content;
		public String time;
		public com.cyveren.bean.UserBean author;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			ReflectionFactory.fillProperty(result, this);
			
			// A comment without "author" throws here, which stops the whole list parse in the
			// outer loop.
			author = (com.cyveren.bean.UserBean) ReflectionFactory.create(result.getJSONObject("author"), com.cyveren.bean.UserBean.class);
		}
	}

	
}
