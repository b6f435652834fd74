/*
 * Singleton store of broadcast beans, kept in a Repository under the package's broadcast folder
 * and keyed by each bean's id turned into a string. The lookup methods take that string form. get
 * returns null and prints the stack trace when an entry can't be read or cast. containsBroadcast
 * scans the key list for an exact match without loading any entry.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.bean.BroadcastBean;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class AppBroadcastRespository {
	private static AppBroadcastRespository instance;
	private String APP_PATH = "";
	private Repository repository;

	private AppBroadcastRespository(Context c) {
		buildPath(c);
		repository = new Repository(APP_PATH);
	}

	public static AppBroadcastRespository getInstance(Context c) {
		if (instance == null)
			instance = new AppBroadcastRespository(c);
		return instance;
	}

	private void buildPath(Context c) {
		APP_PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
				+ c.getPackageName() + "/broadcast/";
	}

	public BroadcastBean get(String bid) {
		BroadcastBean bean = null;
		try {
			bean = (BroadcastBean) repository.getEntry(bid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}

	public void saveBroadcast(BroadcastBean broadcast) {
		// Converts the id to its decimal string, so id 42 is stored as "42", the same form get and
		// containsBroadcast must be given.
		repository.addEntry(broadcast.id + "", broadcast);
	}

	public void deleteBroadcast(BroadcastBean broadcast) {
		try {
			repository.remove(broadcast.id + "");
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public boolean containsBroadcast(String id) {

		ArrayList<String> keys = repository.keys();
		for (int i = 0; i < keys.size(); i++) {

			if (keys.get(i).equals(id)) {
				return true;
			}
		}

		return false;
	}

}
