/*
 * Parses the unread-message summary in result: scalar counters are copied onto this bean, the
 * latest message becomes a MessageBean, and the unread_detail array becomes per-type counts. The
 * message object is required while the detail array is best-effort. hasShown is never set by
 * parsing and starts false.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnreadMessagesBean extends Bean {

	private static final long serialVersionUID = 3508881983847625856L;

	/**
	 * 消息类型
	 */
	public int message_type;

	public MessageBeans.MessageBean message;

	/**
	 * 未读消息条数
	 */
	public int unread_count;

	/**
	 * 新添消息条数
	 */
	public int new_unread_count;

	/**
	 * 粉丝数
	 */
	public int followers_count;

	/**
	 * 关注数量
	 */
	public int followings_count;

	public boolean hasShown = false;

	public ArrayList<UnreadDetail> unread_detail = new ArrayList<UnreadMessagesBean.UnreadDetail>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject object = jsonObject.getJSONObject("result");
		ReflectionFactory.fillProperty(object, this);
		// A missing "message" object throws here and aborts the parse, after the counters have
		// already been copied.
		JSONObject messageObj = object.getJSONObject("message");
		message = (MessageBeans.MessageBean) ReflectionFactory.create(messageObj, MessageBeans.MessageBean.class);

		// Any failure in the detail list is only logged; details parsed before the failure stay in
		// unread_detail, so it may be partial or empty.
		try {
			JSONArray unreadDetailsArray = object.getJSONArray("unread_detail");
			for (int i = 0; i < unreadDetailsArray.length(); i++) {
				UnreadDetail unreadDetail = (UnreadDetail) ReflectionFactory.create(unreadDetailsArray.getJSONObject(i),
						UnreadDetail.class);
				unread_detail.add(unreadDetail);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * One entry of unread_detail: a type and its count.
	 */
	public static class UnreadDetail extends Bean {
		private static final long serialVersionUID = -2377211008624145622L;

		public int type;

		public int count;
	}

}
