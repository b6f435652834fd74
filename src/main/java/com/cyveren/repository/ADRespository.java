/*
 * Lazily created singleton that keeps one splash ad in a Repository rooted at an ads folder on
 * external storage, named after the app's package. It also holds a carousel ad set that lives only
 * in memory. The splash entry is saved, read back and removed under one fixed key. Reads and
 * removals log failures instead of throwing, so an unreadable entry comes back as null.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

public class ADRespository {
	private static ADRespository instance;
	private String PATH = "";
	private final String ENTRY_KEY = "splash_ad";
	private Repository repository;
	private AdsBean carouselAds = new AdsBean();
	private ADRespository(Context context) {
		buildPath(context);
		repository = new Repository(PATH);
	}

	private void buildPath(Context context) {
		PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
				+ context.getPackageName() + "/ads/";
	}

	/**
	 * The first caller's context fixes the storage path; contexts passed on later calls are
	 * ignored.
	 */
	public static ADRespository getInstance(Context context) {
		if (instance == null)
			instance = new ADRespository(context);
		return instance;
	}

	public void saveSplash(AdsBean.AdBean ad) {
		repository.addEntry(ENTRY_KEY, ad);
	}

	public AdsBean.AdBean getSplash() {
		AdsBean.AdBean ad = null;
		try {
			ad = (AdsBean.AdBean) repository.getEntry(ENTRY_KEY);
		} catch (Exception e) {
			Logger.w(e);
		}
		return ad;
	}
	
	public void setCarouselAds(AdsBean carouselAds) {
		this.carouselAds = carouselAds;
	}
	
	public void clear(){
		try {
		repository.remove(ENTRY_KEY);
		}catch (Exception e) {
			Logger.w(e);
		}
	}
	
	/**
	 * A null carousel set yields a fresh empty AdsBean that is not stored, so each such call
	 * returns a new object.
	 */
	public AdsBean getCarouselAds() {
		if(carouselAds==null){
			return new AdsBean();
		}
		return carouselAds;
	}

}
