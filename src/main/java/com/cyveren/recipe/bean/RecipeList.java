/*
 * Models recipe data from the web API. RecipeList reads result.recipes, and each Recipe parses
 * either a bare recipe object or one wrapped in result and recipe, then builds its ingredients,
 * steps, tags, comments, dishes, event and ads. A Recipe also carries local draft state and turns
 * its ingredient and step lists back into JSON strings or space-joined text. Lists are appended to
 * and never cleared, so parsing into the same object twice duplicates entries.
 */
package com.cyveren.recipe.bean;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeList extends Bean {
	private static final long serialVersionUID = 5415635098002551584L;
	public ArrayList<Recipe> recipes = new ArrayList<RecipeList.Recipe>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		// result and result.recipes are both required: without them this throws, keeping only the
		// recipes already added.
		JSONArray ja = jsonObject.getJSONObject("result").getJSONArray("recipes");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject json = ja.getJSONObject(i);
			Recipe r = new Recipe();
			// Works on a bare recipe element because Recipe.onParseJson only unwraps result or
			// recipe keys when they are present.
			r.onParseJson(json);
			recipes.add(r);
		}
	}

	public static class Recipe extends Bean {
		private static final long serialVersionUID = -5874179862173446589L;
		public String create_time;
		public String author_photo;
		public String thumb_path;
		public String photo_path;
		public String image;// 单张图片
		public int author_verified;// 是否认证用户 0未加v 1个人v 2机构v
		public boolean hasSync;

		public boolean isShareToSina = true;
		public boolean isShareToQzone = true;
		public boolean isShareToTencent = true;
		public String qzone_nick;
		public String weibo_nick;
		public String qq_weibo_nick;

		/** 菜谱编号 */
		public int cook_id;
		/** 菜谱标题 */
		public String title;
		public String author_id;
		/** 作者昵称 */
		public String author;
		/** 发布时间 */
		public String time;
		/** 制作时长 */
		public String cook_time;
		/** 做菜难度 */
		public String cook_difficulty;
		/** 成品数量 */
		public int dish_count;
		/** 点击量 */
		public int clicks;
		/** 主料 */
		public ArrayList<Major> major = new ArrayList<Major>();
		/** 辅料 */
		public ArrayList<Major> minor = new ArrayList<Major>();
		/** 主料描述 */
		public String majorText = "";
		/** 辅料描述 */
		public String minorText = "";
		/** 收藏数量 */
		public int favo_counts = -1;
		/** 是否被当前用户收藏 */
		public int collect_status = -1;
		/** 作者的话 */
		public String cookstory;
		/** 当前评论数量 */
		public int comments_count = -1;
		/** 标签 */
		public ArrayList<Tag> tags = new ArrayList<RecipeList.Tag>();
		/** 步骤 */
		public ArrayList<RecipeStep> steps = new ArrayList<RecipeList.RecipeStep>();
		/** 当前最新评论 */
		public ArrayList<CommentList.Comment> recents = new ArrayList<CommentList.Comment>();
		/** 历史评论 */
		public ArrayList<CommentList.Comment> olds = new ArrayList<CommentList.Comment>();
		/** 成品集合 */
		public ArrayList<DishList.Dish> dishes = new ArrayList<DishList.Dish>();
		public com.cyveren.bean.UserBean user;
		public long local_id;
		//菜谱是否达标
		public int match;
		
		public int state;// 1正常，2无效，3待审核

		/** 本地操作字段 start */
		public String local_image_path;

		public String modify_time;

		/** 0初始，1发布中，2编辑中 */
		public int upload_state;

		public String upload_ex_msg;
		/** 本地操作字段 end */
		public int recommended;// 是否推荐菜谱 0不推荐1推荐

		public AdsBean.AdBean title_ad;

		public ArrayList<AdsBean.AdBean> related_ads = new ArrayList<AdsBean.AdBean>();

		public String tips;
		public String act_des;
		public ActivitiesBean.ActivityBean event;
		
		/**
		 * Uses the wall clock in milliseconds, so two ids built within the same millisecond are
		 * equal.
		 */
		public static long buildLocalId() {
			return System.currentTimeMillis();
		}

		/**
		 * Returns the first step whose local_id matches, or null when none matches or steps is
		 * empty.
		 */
		public RecipeStep getStepByLocalId(long localId) {
			for (RecipeStep step : steps) {
				if (step.local_id == localId) {
					return step;
				}
			}
			return null;
		}

		/**
		 * Only local_id and modify_time are set; every other field keeps its default, so
		 * favo_counts and comments_count stay -1.
		 */
		public static Recipe buildDraft() {
			Recipe r = new Recipe();
			r.local_id = buildLocalId();
			Date date = new Date();
			SimpleDateFormat dF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			r.modify_time = dF.format(date);
			return r;
		}

		/**
		 * Walks steps from last to first and returns the first non-empty image, so [a.jpg, "", ""]
		 * gives a.jpg. It returns null when no step has one.
		 */
		public String getStepNetImage() {
			String result = null;
			for (int i = steps.size() - 1; i >= 0; i--) {
				RecipeStep step = steps.get(i);
				if (!Tools.isEmptyString(step.image)) {
					result = step.image;
					break;
				}
			}
			return result;
		}

		/**
		 * Same backward search as getStepNetImage, but over local_path.
		 */
		public String getStepLocalImage() {
			String result = null;
			for (int i = steps.size() - 1; i >= 0; i--) {
				RecipeStep step = steps.get(i);
				if (!Tools.isEmptyString(step.local_path)) {
					result = step.local_path;
					break;
				}
			}
			return result;
		}

		/**
		 * Clearing photo_path leaves the local file as the only image reference.
		 */
		public void setLocalImagePath(String path) {
			this.local_image_path = path;
			this.photo_path = null;
		}

		/**
		 * Builds a JSON array of {title, note} in list order. If a put throws JSONException, it is
		 * logged and that entry is left out.
		 */
		public String getMinorJsonString() {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < minor.size(); i++) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("title", minor.get(i).title);
					jo.put("note", minor.get(i).note);
					ja.put(jo);
				} catch (JSONException e) {
					Logger.w(e);
				}
			}
			return ja.toString();
		}

		public String getMajorJsonString() {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < major.size(); i++) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("title", major.get(i).title);
					jo.put("note", major.get(i).note);
					ja.put(jo);
				} catch (JSONException e) {
					Logger.w(e);
				}
			}
			return ja.toString();
		}

		/**
		 * Each key is put in its own try block, so one failing put keeps the others and every step
		 * still yields an element. position is written as a string: 3 becomes "3".
		 */
		public String getStepJsonString() {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < steps.size(); i++) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("position", "" + steps.get(i).position);
				} catch (JSONException e) {
					Logger.w(e);
				}
				try {
					jo.put("content", steps.get(i).content);
				} catch (JSONException e) {
					Logger.w(e);
				}
				try {
					jo.put("image", steps.get(i).image);
				} catch (JSONException e) {
					Logger.w(e);
				}
				ja.put(jo);
			}
			return ja.toString();
		}

		/**
		 * Adds a space after each tag text, so [a, b] gives "a b " and an empty list gives "". A
		 * null text is appended by StringBuilder as "null".
		 */
		public String getTags() {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < tags.size(); i++) {
				String c = tags.get(i).text;
				b = b.append(c);
				b.append(" ");
			}
			return b.toString();
		}

		public String getMajorToString() {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < major.size(); i++) {
				if (!Tools.isEmptyString(major.get(i).title)) {
					b = b.append(major.get(i).title.trim());
					b.append(" ");
				}
			}
			return b.toString();
		}

		/**
		 * Like getMajorToString, but the title is trimmed before the emptiness check, so a title
		 * of only spaces is skipped as well.
		 */
		public String getMinorToString() {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < minor.size(); i++) {
				if (minor.get(i).title != null && !Tools.isEmptyString(minor.get(i).title.trim())) {
					b = b.append(minor.get(i).title.trim());
					b.append(" ");
				}
			}
			return b.toString();
		}

		@Override
		public void onParseJson(JSONObject jsonObject) throws Exception {
			// Accepts {result:{recipe:{...}}}, {result:{...}} or a bare recipe. An error while
			// unwrapping is ignored, and parsing goes on with the object reached so far.
			try {
				if (jsonObject.has("result")) {
					jsonObject = jsonObject.getJSONObject("result");
				}
				if (jsonObject.has("recipe")) {
					jsonObject = jsonObject.getJSONObject("recipe");
				}
			} catch (Exception e) {
			}

			// Top-level fields go through ReflectionFactory.fillProperty first; the nested
			// collections below are then built by hand.
			ReflectionFactory.fillProperty(jsonObject, this);
			if (jsonObject.has("user")) {
				user = new com.cyveren.bean.UserBean();
				ReflectionFactory.fillProperty(jsonObject.getJSONObject("user"), user);
			}
			// A cookstory equal to the string "null" becomes an empty string; a real null is left
			// as it is.
			if (null != cookstory && cookstory.equals("null")) {
				cookstory = "";
			}
			// When either path is empty but image exists, both are derived from image: p/170_x.jpg
			// gives thumb_path p/170_x.jpg and photo_path p/x.jpg.
			if ((Tools.isEmptyString(photo_path) || Tools.isEmptyString(thumb_path)) && null != image) {// 不是完整的json
				thumb_path = image;
				photo_path = image.replace("170_", "");
			}
			// Runs after the derivation above, so p/125_x.jpg becomes p/170_x.jpg whether it came
			// from JSON or from image.
			if (!Tools.isEmptyString(thumb_path)) {
				thumb_path = thumb_path.replace("125_", "170_");
			}
			// Each collection below sits in its own try block, so a missing array or bad element
			// stops only that collection and keeps the items already added. Only cookstep and
			// event failures are logged.
			try {
				JSONArray sA = jsonObject.getJSONArray("major");
				for (int i = 0; i < sA.length(); i++) {
					JSONObject jM = sA.getJSONObject(i);
					Major m = new Major();
					ReflectionFactory.fillProperty(jM, m);
					major.add(m);
				}
			} catch (Exception e) {
			}

			try {
				JSONArray sA = jsonObject.getJSONArray("minor");
				for (int i = 0; i < sA.length(); i++) {
					JSONObject jM = sA.getJSONObject(i);
					Major m = new Major();
					ReflectionFactory.fillProperty(jM, m);
					minor.add(m);
				}
			} catch (Exception e) {
			}

			try {
				JSONArray jA = jsonObject.getJSONArray("cookstep");
				// Steps with neither image nor content are dropped, and the rest are renumbered
				// from 1, replacing the position read from JSON. With three steps where the middle
				// one is empty, the kept steps get positions 1 and 2.
				int position = 1;
				for (int i = 0; i < jA.length(); i++) {
					JSONObject object = jA.getJSONObject(i);
					RecipeStep step = new RecipeStep();
					step.onParseJson(object);
					if (Tools.isEmptyString(step.image) && Tools.isEmptyString(step.content)) {
						continue;
					} else {
						step.position = position;
						steps.add(step);
						position++;
					}
				}
			} catch (Exception e) {
				Logger.w(e);
			}

			try {
				JSONArray sA = jsonObject.getJSONArray("tags");
				for (int i = 0; i < sA.length(); i++) {
					JSONObject jM = sA.getJSONObject(i);
					Tag tag = (Tag) ReflectionFactory.create(jM, Tag.class);
					tags.add(tag);
				}
			} catch (Exception e) {
			}

			try {
				JSONArray sA = jsonObject.getJSONArray("recent_comments");
				for (int i = 0; i < sA.length(); i++) {
					CommentList.Comment comment = new CommentList.Comment();
					JSONObject jsonObject2 = sA.getJSONObject(i);
					ReflectionFactory.fillProperty(jsonObject2, comment);
					this.recents.add(comment);
				}
			} catch (Exception e) {
			}

			try {
				JSONArray sA = jsonObject.getJSONArray("old_comments");
				for (int i = 0; i < sA.length(); i++) {
					CommentList.Comment comment = new CommentList.Comment();
					JSONObject jsonObject2 = sA.getJSONObject(i);
					ReflectionFactory.fillProperty(jsonObject2, comment);
					this.olds.add(comment);
				}
			} catch (Exception e) {
			}

			try {
				JSONArray jA = jsonObject.getJSONArray("dishes");
				for (int i = 0; i < jA.length(); i++) {
					DishList.Dish dish = new DishList.Dish();
					dish.onParseJson(jA.getJSONObject(i));
					this.dishes.add(dish);
				}
			} catch (Exception e) {
			}

			try {
				// event is read as an array and only its first element is used; an absent or empty
				// array is logged and event is not set here.
				JSONArray event_dishes = jsonObject.getJSONArray("event");
				JSONObject eventJson = event_dishes.getJSONObject(0);
				this.event = new ActivitiesBean.ActivityBean();
				ReflectionFactory.fillProperty(eventJson, this.event);
			} catch (Exception e) {
				Logger.w(e);
			}
			
			// The ad blocks are outside any try, so a malformed title_ad or related_ads element
			// makes onParseJson throw after all the fields above are filled.
			if (jsonObject.has("title_ad")) {
				this.title_ad = new AdsBean.AdBean();
				ReflectionFactory.fillProperty(jsonObject.getJSONObject("title_ad"), this.title_ad);
			}

			if (jsonObject.has("related_ads")) {
				JSONArray event_dishes = jsonObject.getJSONArray("related_ads");
				for (int i = 0; i < event_dishes.length(); i++) {
					AdsBean.AdBean bean = new AdsBean.AdBean();
					ReflectionFactory.fillProperty(event_dishes.getJSONObject(i), bean);
					this.related_ads.add(bean);
				}
			}
		}

	}

	public static class Major extends Bean {
		private static final long serialVersionUID = -4799730942451565704L;
		/** 主料标准化名称 */
		public Ingredient ingredient;
		/** 主料名称 */
		public String title;
		/** 主料分量 */
		public String note;
		public int checked = 0;// -1删除，0没动过，1更新过。

		/**
		 * 后台废弃字段type -1&0 普通 1 有标准化数据 2 有其他匹配数据
		 */
		public int type = -1;

		@Override
		public String toString() {
			return title + " " + note;
		}
	}

	/**
	 * compareTo uses only position, so sorting a step list follows the numbering assigned during
	 * Recipe parsing.
	 */
	public static class RecipeStep extends Bean implements Comparable<RecipeStep> {
		private static final long serialVersionUID = -2627996271393856592L;

		public String image;

		public String content;

		public int position;

		public String thumb;

		public String local_path;

		public long last_modify_image_time;

		public long local_id;

		public long recipe_local_id;

		public int upload_state;

		public static long buildLocalId() {
			return System.currentTimeMillis();
		}

		@Override
		protected void onParseJson(JSONObject object) throws Exception {
			// position, content and image are required and throw if missing; only thumb has a
			// fallback.
			this.position = object.getInt("position");
			this.content = object.getString("content");
			this.image = object.getString("image");
			try {
				this.thumb = object.getString("thumb");
			} catch (Exception e) {
				Logger.w(e);
				if (Tools.isEmptyString(image)) {
					return;
				}
				int index = image.lastIndexOf("/");
				String folder = image.substring(0, index + 1);
				this.thumb = image.replace(folder, folder + "120_");
			}
			// A thumb read from JSON and a derived one both get 140_ in place of 120_: image
			// a/b/x.jpg yields a/b/120_x.jpg, then a/b/140_x.jpg.
			this.thumb = this.thumb.replace("120_", "140_");
		}

		@Override
		public int compareTo(RecipeStep rs) {
			if (rs.position < position) {
				return 1;
			} else if (rs.position > position) {
				return -1;
			} else {
				return 0;
			}
		}

	}

	public static class Tag extends Bean {

		private static final long serialVersionUID = 5354447334320988050L;

		public String text;

		@Deprecated
		public int count;
		
		public int tagged;

		public Tag() {
		}

		/**
		 * 添加自定义标签专用
		 */
		public Tag(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return this.text + " : " + this.count;
		}
	}

	public static class Ingredient extends Bean {
		private static final long serialVersionUID = 4417147950826947579L;
		public int id;
		public String name;
		public ArrayList<Ingredient> children = new ArrayList<RecipeList.Ingredient>();

		public Ingredient() {
		}

		/**
		 * Marks a name-only ingredient with id -1, unlike the 0 a no-argument instance starts
		 * with.
		 */
		public Ingredient(String name) {
			id = -1;
			this.name = name;
		}

	}
}
