/*
 * Singleton that records a flag by writing a Boolean under a fixed key in a Repository at the
 * package's active folder on external storage. hasActived only checks whether that key exists and
 * never reads the stored value. clear removes the key and logs any failure instead of throwing it.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

public class ActiveRespository {
	private static ActiveRespository instance;
	private String PATH = "";
	private final String ENTRY_KEY = "splash_ad";
	private Repository repository;
	private AdsBean carouselAds = new AdsBean();
	private ActiveRespository(Context context) {
		buildPath(context);
		repository = new Repository(PATH);
	}

	private void buildPath(Context context) {
		PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
				+ context.getPackageName() + "/active/";
	}

	public static ActiveRespository getInstance(Context context) {
		if (instance == null)
			instance = new ActiveRespository(context);
		return instance;
	}
	
	public void setActive(){
		repository.addEntry(ENTRY_KEY, Boolean.valueOf(true));
	}
	
	public void clear(){
		try {
		repository.remove(ENTRY_KEY);
		}catch (Exception e) {
			Logger.w(e);
		}
	}
	
	public boolean hasActived(){
		return repository.has(ENTRY_KEY);
	}
	
}
