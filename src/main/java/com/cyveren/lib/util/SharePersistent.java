package com.cyveren.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String key/value storage in one private SharedPreferences file. Writes are committed at once.
 */
public class SharePersistent {

	private static final String PREFERENCES_NAME = "cyveren_share_persistent";

	private static SharePersistent instance;

	private SharePersistent() {
	}

	public static synchronized SharePersistent getInstance() {
		if (instance == null) {
			instance = new SharePersistent();
		}
		return instance;
	}

	private SharedPreferences getPreferences(Context context) {
		// The name is fixed, so every context reaches the same file.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void savePerference(Context context, String key, String value) {
		// commit writes synchronously, so on the UI thread it blocks until the file is written.
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Returns "" for a key that was never saved or has been deleted.
	 */
	public String getPerference(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public void deletePerference(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
}
