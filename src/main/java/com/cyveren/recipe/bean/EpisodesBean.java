/*
 * Reads a result object into a list of episodes plus optional top and bottom headline lists. Each
 * episode is parsed by EpisodeBean, which copies its scalar fields by reflection and then builds
 * its two optional ad objects; headlines are delegated to RecommBean.HeadLine. The episodes array
 * is required, while either headline array may be missing, which leaves its list empty.
 */
package com.cyveren.recipe.bean;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesBean extends Bean {

	private static final long serialVersionUID = 1406081782008552622L;

	public ArrayList<EpisodeBean> episodes = new ArrayList<EpisodesBean.EpisodeBean>();

	public ArrayList<RecommBean.HeadLine> top_headlines = new ArrayList<RecommBean.HeadLine>();
	public ArrayList<RecommBean.HeadLine> bottom_headlines = new ArrayList<RecommBean.HeadLine>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject json = result.getJSONObject("result");
		// A missing episodes array throws before any headline is read.
		JSONArray episodes = json.getJSONArray("episodes");
		for (int i = 0; i < episodes.length(); i++) {
			JSONObject ep = episodes.getJSONObject(i);
			EpisodesBean.EpisodeBean episodeBean = new EpisodesBean.EpisodeBean();
			episodeBean.onParseJson(ep);
			this.episodes.add(episodeBean);
		}

		// This array is optional; when it is absent, top_headlines stays empty.
		if (json.has("top_headlines")) {
			JSONArray ja = json.getJSONArray("top_headlines");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject ep = ja.getJSONObject(i);
				RecommBean.HeadLine headLine = new RecommBean.HeadLine();
				headLine.onParseJson(ep);
				this.top_headlines.add(headLine);
			}
		}

		if (json.has("bottom_headlines")) {
			JSONArray ja = json.getJSONArray("bottom_headlines");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject ep = ja.getJSONObject(i);
				RecommBean.HeadLine headLine = new RecommBean.HeadLine();
				headLine.onParseJson(ep);
				this.bottom_headlines.add(headLine);
			}
		}

	}

	public static class EpisodeBean extends Bean {

		private static final long serialVersionUID = 7420691515831023860L;

		public int id;

		public String t;

		public String e_img;

		public String v_s;

		public String v_img;

		public String des;
		
		public AdsBean.AdBean t_ad;
		
		public AdsBean.AdBean b_ad;

		@Override
		public void onParseJson(JSONObject result) throws Exception {
			// Reflection runs first, so the ad fields, when their keys exist, are then set to
			// AdBean objects built from the nested JSON; absent keys leave those fields untouched
			// by this method.
			ReflectionFactory.fillProperty(result, this);
			if(result.has("t_ad")){
				t_ad = (AdsBean.AdBean) ReflectionFactory.create(result.getJSONObject("t_ad"), AdsBean.AdBean.class);
			}
			if(result.has("b_ad")){
				b_ad = (AdsBean.AdBean) ReflectionFactory.create(result.getJSONObject("b_ad"), AdsBean.AdBean.class);
			}
		}

	}

}
