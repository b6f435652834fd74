/*
 * Parses a response whose result.catalogs array lists ingredients, giving one
 * ABiteOfChina2IngredientBean per element in array order. Each element's fields are filled by
 * reflection, and an element may carry an optional ad object.
 */
package com.cyveren.recipe.bean;

import com.cyveren.bean.AdsBean;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ABiteOfChina2IngredientsBean extends Bean {
	private static final long serialVersionUID = -9126617784847207272L;

	public ArrayList<ABiteOfChina2IngredientBean> ingredients = new ArrayList<ABiteOfChina2IngredientBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// Both "result" and "catalogs" are required: if either key is missing, getJSONObject or
		// getJSONArray throws before any ingredient is added.
		JSONArray catalogs = result.getJSONObject("result").getJSONArray("catalogs");
		for (int i = 0; i < catalogs.length(); i++) {
			JSONObject object = catalogs.getJSONObject(i);
			ABiteOfChina2IngredientBean ingredient = new ABiteOfChina2IngredientBean();
			ingredient.onParseJson(object);
			ingredients.add(ingredient);
		}
	}

	public static class ABiteOfChina2IngredientBean extends Bean {
		private static final long serialVersionUID = 5958854020859247967L;

		public String i_u;
		public String n;
		public String des;

		public AdsBean.AdBean ad;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			ReflectionFactory.fillProperty(result, this);
			// The ad is built only when the "ad" key exists; otherwise ad stays null.
			if (result.has("ad")) {
				ad = (AdsBean.AdBean) ReflectionFactory.create(result.getJSONObject("ad"), AdsBean.AdBean.class);
			}
		}
	}
}
