/*
 * Singleton cache that persists the latest downloaded beans: daily recommendations,
 * recommendations, episodes, sharing texts and one broadcast. Each bean sits under its own fixed
 * key in a single Repository rooted at the package's data_cache folder on external storage. Each
 * getter casts the stored object back to its type and returns null when the read or the cast
 * throws. Callers therefore treat null as "no cached copy" and fall back to fresh data.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.bean.BroadcastBean;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.DailyRecommendBean;
import com.cyveren.recipe.bean.EpisodesBean;
import com.cyveren.recipe.bean.RecommBean;
import com.cyveren.recipe.bean.SharingTexts;

public class CacheRepository {
	private static CacheRepository instance;
	private String APP_PATH = "";
	private final String ENTRY_DAILY = "daily_cache";
	private final String ENTRY_UPDATE_DUID_BROADCAST = "update_duid_cache";
	private final String ENTRY_RECOMM = "recomm_cache";
	private final String ENTRY_SHARE_TEXT = "share_text_cache";
	private final String ENTRY_EPISODE = "episodes_cache";
	private Repository repository;

	private CacheRepository(Context c) {
		buildPath(c);
		repository = new Repository(APP_PATH);
	}

	public static CacheRepository getInstance(Context c) {
		if (instance == null) {
			instance = new CacheRepository(c);
		}
		return instance;
	}

	private void buildPath(Context c) {
		if (Tools.isEmptyString(APP_PATH)) {
			APP_PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
					+ c.getPackageName() + "/data_cache/";
		}
	}

	public void saveDaily(DailyRecommendBean dailyRecommendBean) {
		repository.addEntry(ENTRY_DAILY, dailyRecommendBean);
	}

	public DailyRecommendBean getDaily() {
		DailyRecommendBean dailyRecommendBean = null;
		try {
			// Any failure here, including a wrong type, is swallowed without logging, unlike
			// getSharingText and getBroadcastBean, so a corrupt entry looks the same as a missing
			// one.
			dailyRecommendBean = (DailyRecommendBean) repository
					.getEntry(ENTRY_DAILY);
		} catch (Exception e) {
		}
		return dailyRecommendBean;
	}

	public void saveRecomm(RecommBean recomm) {
		repository.addEntry(ENTRY_RECOMM, recomm);
	}

	public RecommBean getRecomm() {
		RecommBean recomm = null;
		try {
			recomm = (RecommBean) repository.getEntry(ENTRY_RECOMM);
		} catch (Exception e) {
		}
		return recomm;
	}

	public void saveEpisodes(EpisodesBean episodesBean) {
		repository.addEntry(ENTRY_EPISODE, episodesBean);
	}

	public EpisodesBean getEpisodes() {
		EpisodesBean episode = null;
		try {
			episode = (EpisodesBean) repository.getEntry(ENTRY_EPISODE);
		} catch (Exception e) {
		}
		return episode;
	}

	public void saveSharingText(SharingTexts sharingTexts) {
		repository.addEntry(ENTRY_SHARE_TEXT, sharingTexts);
	}

	public SharingTexts getSharingText() {
		SharingTexts sharingTexts = null;
		try {
			sharingTexts = (SharingTexts) repository.getEntry(ENTRY_SHARE_TEXT);
		} catch (Exception e) {
			Logger.w(e);
		}
		return sharingTexts;
	}
	
	/**
	 * Always writes to the same single key, so at most one such broadcast is cached;
	 * getBroadcastBean reads it and removeDuidBroadcast drops it.
	 */
	public void saveUpdateDuidBroadcast(BroadcastBean broadcastBean){
		repository.addEntry(ENTRY_UPDATE_DUID_BROADCAST, broadcastBean);
	}
	
	public BroadcastBean getBroadcastBean(){
		BroadcastBean bean = null;
		try {
			bean = (BroadcastBean) repository.getEntry(ENTRY_UPDATE_DUID_BROADCAST);
		} catch (Exception e) {
			Logger.w(e);
		}
		return bean;
	}
	
	public void removeDuidBroadcast(){
		// Unlike the removals in the other repositories, this call is not wrapped in try/catch, so
		// any exception from remove reaches the caller.
		repository.remove(ENTRY_UPDATE_DUID_BROADCAST);
	}
}
