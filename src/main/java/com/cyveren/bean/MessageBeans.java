/*
 * Turns result.messages into a list of MessageBean objects, one per array element in order, each
 * built by ReflectionFactory.create from the element itself. The nested MessageBean type is also
 * used for the single latest message in the unread-count response.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageBeans extends Bean {

	private static final long serialVersionUID = -5576827149062914288L;

	public ArrayList<MessageBean> messages = new ArrayList<MessageBeans.MessageBean>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject result = jsonObject.getJSONObject("result");
		// A missing result or messages array throws before anything is added; an empty array
		// leaves messages empty.
		JSONArray notices = result.getJSONArray("messages");
		for (int i = 0; i < notices.length(); i++) {
			JSONObject notice = notices.getJSONObject(i);
			MessageBean mbean = (MessageBean) ReflectionFactory.create(notice, MessageBean.class);
			messages.add(mbean);
		}
	}

	/**
	 * A plain field holder with no parse override of its own; its values come from
	 * ReflectionFactory working on the JSON element.
	 */
	public static class MessageBean extends Bean {

		private static final long serialVersionUID = 3596327071310654942L;

		public int type_id;
		public String user_id;
		public String content;
		public String url;
		public String object_id;
		public long id;
		public int read_status;
		public String createdate;
		public String avatar_url;
		public int author_verified;
		public String object_image_url;

	}
}
