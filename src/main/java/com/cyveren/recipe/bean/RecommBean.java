/*
 * Parses the home recommendation response. result is required, while date, reason and the
 * headline, special and hot-tag arrays are each read only when present. Each HeadLine fills its
 * own fields first, then uses type to decide how to read content and which nested bean to build.
 * SpecialTag and HotTag define equality over their field values.
 */
package com.cyveren.recipe.bean;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommBean extends Bean {

	private static final long serialVersionUID = 3488815167055434650L;

	public String date;

	public ArrayList<HeadLine> top_headlines = new ArrayList<HeadLine>();
	public ArrayList<HeadLine> bottom_headlines = new ArrayList<HeadLine>();
	public ArrayList<SpecialTag> specials = new ArrayList<RecommBean.SpecialTag>();
	public ArrayList<HotTag> tags = new ArrayList<RecommBean.HotTag>();
	public String reason;

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		// Throws when result is absent, so nothing is parsed.
		JSONObject jo = jsonObject.getJSONObject("result");
		if (jo.has("date")) {
			date = jo.getString("date");
		}

		if (jo.has("top_headlines")) {
			JSONArray ja = jo.getJSONArray("top_headlines");
			for (int i = 0; i < ja.length(); i++) {
				HeadLine item = new HeadLine();
				item.onParseJson(ja.getJSONObject(i));
				top_headlines.add(item);
			}
		}
		if (jo.has("bottom_headlines")) {
			JSONArray ja = jo.getJSONArray("bottom_headlines");
			for (int i = 0; i < ja.length(); i++) {
				HeadLine item = new HeadLine();
				item.onParseJson(ja.getJSONObject(i));
				bottom_headlines.add(item);
			}
		}
		if (jo.has("specials")) {
			JSONArray ja = jo.getJSONArray("specials");
			for (int i = 0; i < ja.length(); i++) {
				// Specials are built with ReflectionFactory.create, while headlines and hot tags
				// run their own onParseJson.
				SpecialTag item = (SpecialTag) ReflectionFactory.create(ja.getJSONObject(i), SpecialTag.class);
				specials.add(item);
			}
		}
		if (jo.has("tags")) {
			JSONArray ja = jo.getJSONArray("tags");
			for (int i = 0; i < ja.length(); i++) {
				HotTag item = new HotTag();
				item.onParseJson(ja.getJSONObject(i));
				tags.add(item);
			}
		}

		if (jo.has("reason")) {
			reason = jo.getString("reason");
		}
	}

	public static class HeadLine extends Bean {

		private static final long serialVersionUID = 249618372115108138L;
		/**
		 * 首页头条的内容类
		 * HeadLine=1：表示，content字段为ad json格式数据
		 * HeadLine=2：表示，content字段为menu json格式数据
		 * HeadLine=3：表示，content字段为dish json格式数据
		 * 
		 * HeadLine=5,6：表示，content字段为一个String元素
		 */
		public int type;
		public String display_name;
		public String image_url;
		/**
		 * Set only for types 5 and 6, from the raw content string.
		 */
		public String tagString;
		public String description;
		public RecipeList.Recipe recipe;
		public DishList.Dish dish;
		public AdsBean.AdBean adBean;
		public MenuBean menuBean;
		public EpisodesBean.EpisodeBean episodeBean;
		public ActivitiesBean.ActivityBean activityBean;
		public com.cyveren.bean.UserBean userBean;
		public ABiteOfChina2IngredientsBean.ABiteOfChina2IngredientBean ingredient;

		@Override
		protected void onParseJson(JSONObject jsonObject) throws Exception {
			// type is filled here first, so the branching below sees the value from this JSON
			// object.
			ReflectionFactory.fillProperty(jsonObject, this);
			if (type == 5 || type == 6) {// 关键词
				tagString = jsonObject.getString("content");
				return;
			} else {
				// Every type other than 5 and 6 requires content to be a JSON object. This
				// includes values no branch handles, such as 9, whose content is then ignored.
				JSONObject contentJson = jsonObject.getJSONObject("content");
				// Types 0 and 4 both hold a recipe.
				if (type == 0 || type == 4) {
					recipe = new RecipeList.Recipe();
					recipe.onParseJson(contentJson);
				} else if (type == 1) {
					adBean = (AdsBean.AdBean) ReflectionFactory.create(contentJson, AdsBean.AdBean.class);
					// An ad for which isExpire() or isExceed() returns true, or isEffect() returns
					// false, is discarded. adBean is then null while type stays 1.
					if (adBean.isExpire() || !adBean.isEffect() ||  adBean.isExceed()) {
						adBean = null;
					}
				} else if (type == 2) {// 菜单
					menuBean = new MenuBean();
					menuBean.onParseJson(contentJson);
				} else if (type == 3) {// 成品
					dish = new DishList.Dish();
					dish.onParseJson(contentJson);
				} else if (type == 7) {// 活动
					activityBean = new ActivitiesBean.ActivityBean();
					ReflectionFactory.fillProperty(contentJson, activityBean);
				} else if (type == 8) {// 用户
					userBean = new com.cyveren.bean.UserBean();
					ReflectionFactory.fillProperty(contentJson, userBean);
				} else if (type == 10) {// 影视
					episodeBean = new EpisodesBean.EpisodeBean();
					episodeBean.onParseJson(contentJson);
				} else if (type == 11) {
					ingredient = new ABiteOfChina2IngredientsBean.ABiteOfChina2IngredientBean();
					ingredient.onParseJson(contentJson);
				}
			}

		};
	}

	public static class SpecialTag extends Bean {

		private static final long serialVersionUID = -8513122635044184269L;

		public String name;

		public String background;

		public String image_url;

		public double points;

		@Override
		protected void onParseJson(JSONObject obj) throws Exception {
			// Unwraps a result wrapper if present before filling fields.
			if (obj.has("result")) {
				obj = obj.getJSONObject("result");
			}
			ReflectionFactory.fillProperty(obj, this);
		}

		@Override
		public boolean equals(Object o) {
			// An empty image_url on either side makes the result false, even when a tag is
			// compared with itself. Otherwise name, background, image_url and points must all
			// match, with points compared by ==.
			if (o instanceof SpecialTag) {
				SpecialTag tmp = (SpecialTag) o;
				if (Tools.isEmptyString(image_url) || Tools.isEmptyString(tmp.image_url)) {
					return false;
				} else {
					return tmp.name.equals(name) && tmp.background.equals(background) && tmp.image_url.equals(image_url)
							&& tmp.points == points;
				}
			} else {
				return false;
			}
		};
	}

	public static class HotTag extends Bean {
		private static final long serialVersionUID = -8513122635044184269L;

		public String text;

		public ArrayList<String> images = new ArrayList<String>();

		@Override
		protected void onParseJson(JSONObject jsonObject) throws Exception {
			// text is required; images is optional and stays empty when absent.
			this.text = jsonObject.getString("text");
			if (jsonObject.has("images")) {
				JSONArray ja = jsonObject.getJSONArray("images");
				for (int i = 0; i < ja.length(); i++) {
					images.add(ja.getString(i));
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof HotTag) {
				HotTag tmp = (HotTag) o;
				// Equal when text matches and the images lists hold equal strings in the same
				// order.
				return tmp.text.equals(text) && tmp.images.equals(images);
			} else {
				return false;
			}
		}
	}

}
