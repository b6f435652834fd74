/*
 * Singleton that stores the current user's unread-message summary under one fixed key. The
 * Repository path ends with the user id that UserInfo holds when the instance is built. The path
 * is fixed at construction, and free drops the instance so that the next getInstance rebuilds the
 * path from the user id at that moment. Reads log failures and return null, and the count falls
 * back to zero.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.bean.UnreadMessagesBean;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;

public class MessageRepository {
	private static MessageRepository instance;
	private String PATH = "";
	private final String ENTRY_KEY = "unread_message";

	private Repository repository;

	private MessageRepository(Context context) {
		buildPath(context);
		repository = new Repository(PATH);
	}

	public static void free() {
		instance = null;
	}

	private void buildPath(Context context) {
		PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
				+ context.getPackageName() + "/messages/"
				+ UserInfo.getInstance(context.getApplicationContext()).userid;
	}

	public static MessageRepository getInstance(Context context) {
		if (instance == null)
			instance = new MessageRepository(context);
		return instance;
	}

	public boolean setUnreadMessageBean(UnreadMessagesBean unreadMessageBean) {
		// A null bean is refused with false and leaves the stored entry unchanged.
		if (unreadMessageBean == null) {
			return false;
		}
		repository.addEntry(ENTRY_KEY, unreadMessageBean);
		return true;
	}

	public UnreadMessagesBean getUnreadMessageBean() {
		UnreadMessagesBean bean = null;
		try {
			bean = (UnreadMessagesBean) repository.getEntry(ENTRY_KEY);
		} catch (Exception e) {
			Logger.w(e);
		}
		return bean;
	}
	
	public void removeUnreadMessageBean(){
		// Not guarded by try/catch, so an exception from remove propagates to the caller.
		repository.remove(ENTRY_KEY);
	}
	
	public int getUnreadMessageCount() {

		UnreadMessagesBean bean = getUnreadMessageBean();

		// Stays 0 when nothing is stored or the entry fails to load; the count is logged at error
		// level on every call.
		int count = 0;
		if (bean != null)
			count = bean.unread_count;
		Logger.e("getUnreadMessageCount : " + count);

		return count;

	}

}
