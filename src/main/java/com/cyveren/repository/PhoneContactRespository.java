/*
 * Singleton that keeps one list of contact strings under a fixed key in a Repository at the
 * package's contacts folder on external storage. The Repository field is static, so it belongs to
 * the class, and each new instance replaces it. Save and read are synchronized on the instance,
 * and neither uses its context parameter.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class PhoneContactRespository {

	private static PhoneContactRespository instance;
	private String CONTACT_PATH = "";
	private final static String ENTRY_KEY = "contacts";
	private static Repository repository;

	private PhoneContactRespository(Context c) {
		buildPath(c);
		repository = new Repository(CONTACT_PATH);
	}
	
	public static PhoneContactRespository getInstance(Context context) {
		if (instance == null)
			instance = new PhoneContactRespository(context);
		return instance;
	}
	
	private void buildPath(Context c) {
		CONTACT_PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
				+ c.getPackageName() + "/contacts/";

	}

	public synchronized void saveContacts(Context context,
			ArrayList<String> contacts) {
		repository.addEntry(ENTRY_KEY, contacts);
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<String> getContacts(Context context) {
		// The empty list is only a fallback: whatever getEntry returns replaces it, and it is
		// returned only when the read or cast throws.
		ArrayList<String> contacts = new ArrayList<String>();
		try {
			contacts = (ArrayList<String>) repository.getEntry(ENTRY_KEY);
		} catch (Exception e) {
			Logger.w(e);
		}
		return contacts;
	}



}
