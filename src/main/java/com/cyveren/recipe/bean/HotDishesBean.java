/*
 * Parses result.hotdishes into entries that each carry a count, a recipe id and title, and a list
 * of image strings.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotDishesBean extends Bean {

	private static final long serialVersionUID = -9132868629257425460L;
	
	public ArrayList<HotDish> hotDishes = new ArrayList<HotDish>();
	
	@Override
	protected void onParseJson(JSONObject jsonobj) throws Exception {
		JSONObject jsonDish = jsonobj.getJSONObject("result");
		JSONArray jsonArray = jsonDish.getJSONArray("hotdishes");
		for(int i=0;i<jsonArray.length();i++){
			JSONObject dChild = jsonArray.getJSONObject(i);
			HotDish hotDish = new HotDish();
			hotDish.onParseJson(dChild);
			hotDishes.add(hotDish);
		}
	}
	
	/**
	 * An inner, non-static class; instances are created from the enclosing bean's parse method.
	 */
	public class HotDish extends Bean{

		private static final long serialVersionUID = -2638143016334650427L;
		public int count;
		public int r_id;
		public String r_title;
		public ArrayList<String> images = new ArrayList<String>();
		
		@Override
		protected void onParseJson(JSONObject jsonobj) throws Exception {
			// Scalar fields come from reflection; the images array is then read string by string
			// and is required, so an entry without it fails the whole parse.
			ReflectionFactory.fillProperty(jsonobj, this);
			JSONArray ja = jsonobj.getJSONArray("images");
			for(int i=0;i<ja.length();i++){
				images.add(ja.getString(i));
			}
		}
	}

}
