/*
 * Parses comments from an optional "result" wrapper, each comment with its direct replies. Replies
 * go into the comment's replys list and are tagged with the parent's id.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentList extends Bean {
	private static final long serialVersionUID = 438003599843344264L;

	public ArrayList<Comment> comments = new ArrayList<Comment>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject object = result;
		if (object.has("result"))
			object = object.getJSONObject("result");

		// Any failure here, such as a missing "comments" array, is caught and printed, so the bean
		// keeps the comments parsed before the failure instead of throwing.
		try {
			JSONArray jsonArray = object.getJSONArray("comments");
			for (int i = 0; i < jsonArray.length(); i++) {
				Comment comment = new Comment();
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				ReflectionFactory.fillProperty(jsonObj, comment);
				
				// A comment without a "replys" array, or with a bad reply, is still added and
				// keeps any replies read before the error.
				try {
					JSONArray replysArray = jsonObj.getJSONArray("replys");
					for (int j = 0; j < replysArray.length(); j++) {
						Comment reply = new Comment();
						ReflectionFactory.fillProperty(replysArray.getJSONObject(j), reply);
						// This relies on fillProperty having already set comment.id from the
						// comment's JSON.
						reply.parentId = comment.id;
						comment.replys.add(reply);
					}
				} catch (Exception e) {
				}

				comments.add(comment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static class Comment extends Bean {
		private static final long serialVersionUID = 7896050842957151574L;

		public int id;
		/**
		 * 0：普通，1：老板推荐
		 */
		public int type;
		public int parentId;

		public String content;
		public String time;
		//评论发布者信息
		public String user_photo;
		public String author_nick;
		public int author_id;
		public int author_verified;

		public ArrayList<Comment> replys = new ArrayList<CommentList.Comment>();

	}
}
