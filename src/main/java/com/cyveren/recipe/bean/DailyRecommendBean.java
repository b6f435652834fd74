/*
 * Parses a daily recommendation: a required recipe, text fields and ingredient list, plus optional
 * hot tags, headlines and menu. Missing required parts make onParseJson throw. Each optional
 * section has its own try, so a failure there is logged and the items parsed so far are kept.
 * getFirstRecipe then picks the recipe from the first recipe-type headline.
 */
package com.cyveren.recipe.bean;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyRecommendBean extends Bean {
	private static final long serialVersionUID = -3366408621336751013L;

	public RecipeList.Recipe recipe;

	public ArrayList<RecipeList.Ingredient> ingredients = new ArrayList<RecipeList.Ingredient>();

	public String description;
	public String news;
	public String display_name;
	public String date;
	public String id;
	
	public ArrayList<String> hot_tags = new ArrayList<String>();
	
	public ArrayList<Headline> headlines = new ArrayList<Headline>();
	
	public ArrayList<MenuBean> menu = new ArrayList<MenuBean>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject object = result.getJSONObject("result");

		recipe = new RecipeList.Recipe();

		// The recipe, the four strings and the ingredients are mandatory: getJSONObject, getString
		// and getJSONArray throw when a key is absent, which aborts the parse.
		recipe.onParseJson(object.getJSONObject("recipe"));

		description = object.getString("description");
		news = object.getString("news");
		display_name = object.getString("display_name");
		date = object.getString("date");
		
		try{
			JSONArray hotTags = object.getJSONArray("hot_tags");
			int length = hotTags.length();
			for(int i=0;i<length;i++){
				hot_tags.add(hotTags.getString(i));
			}
		}catch(Exception e){
			Logger.w(e);
		}
		
		JSONArray jsonArray = object.getJSONArray("ingredients");
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			ingredients.add((RecipeList.Ingredient) ReflectionFactory.create(jsonArray.getJSONObject(i), RecipeList.Ingredient.class));
		}
		
		try {
			JSONArray headLines = object.getJSONArray("headlines");
			length = headLines.length();
			for (int i = 0; i < length; i++) {
				JSONObject jobject = headLines.getJSONObject(i);
				Headline headLine = new Headline();
				headLine.onParseJson(jobject);
				headlines.add(headLine);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		
		try{
			JSONArray menuArray = object.getJSONArray("menu");
			length = menuArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jobject = menuArray.getJSONObject(i);
				MenuBean menuBean = new MenuBean();
				menuBean.onParseJson(jobject);
				menu.add(menuBean);
			}
		}catch(Exception e){
			Logger.w(e);
		}
	}
	
	/**
	 * Scans headlines in order and returns the recipe of the first one with type 0. For example,
	 * types [1, 0, 0] give the second headline's recipe. If no headline has type 0, the result is
	 * null rather than the top-level recipe.
	 */
	public RecipeList.Recipe getFirstRecipe() {
		if(headlines!=null){
			Headline head;
			for(int i=0;i<headlines.size();i++){
				head = headlines.get(i);
				if(head.type==0)
					return head.recipe;
			}
			
			return null;
		}
		
		return recipe;
	}
	
	public class Headline extends Bean{

		private static final long serialVersionUID = -3312686244845453151L;
		
		/**
		 * 头条类型，0：美食攻略，1：互动消息，2：营养常识，3：产品推荐
		 */
		public int type;
		public String description;
		public String display_name;
		public RecipeList.Recipe recipe;
		
		public AdsBean.AdBean adBean;

		@Override
		protected void onParseJson(JSONObject object) throws Exception {
			// type, description, display_name and content are required. content is read as a
			// recipe for type 0 and as an ad for type 1; for any other type, both recipe and
			// adBean stay null.
			type = object.getInt("type");
			description = object.getString("description");
			display_name = object.getString("display_name");
			JSONObject content = object.getJSONObject("content");
			if(type==0){
				recipe = new RecipeList.Recipe();
				recipe.onParseJson(content);
			}else if(type==1){
				adBean = (AdsBean.AdBean)ReflectionFactory.create(content, AdsBean.AdBean.class);
				// An ad that is expired, not in effect or exceeded is dropped, so adBean is null
				// and this headline shows no ad.
				if(adBean.isExpire()||!adBean.isEffect()||adBean.isExceed()){
					adBean = null;
				}
			}
			
			
		}
	}
}
