/*
 * Parses a profile response. The "result.user" object is mapped reflectively onto a shared
 * UserBean. The optional "recipes", "dishes" and "favos" arrays on that same object are then
 * parsed element by element into their lists. An absent array leaves its list empty, while a
 * missing "result" or "user" object throws.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoBean extends Bean {

	private static final long serialVersionUID = 268730803784848695L;

	public com.cyveren.bean.UserBean userBean;
	public ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();
	public ArrayList<DishList.Dish> dishes = new ArrayList<DishList.Dish>();
	public ArrayList<RecipeList.Recipe> favors = new ArrayList<RecipeList.Recipe>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject json = result.getJSONObject("result").getJSONObject("user");
		userBean = (com.cyveren.bean.UserBean) ReflectionFactory.create(json, com.cyveren.bean.UserBean.class);
		if (json.has("recipes")) {
			JSONArray ja = json.getJSONArray("recipes");
			for (int i = 0; i < ja.length(); i++) {
				RecipeList.Recipe r = new RecipeList.Recipe();
				// Each array element is handed straight to the nested bean's onParseJson, so the
				// element itself is what that bean reads.
				r.onParseJson(ja.getJSONObject(i));
				recipes.add(r);
			}
		}
		if (json.has("dishes")) {
			JSONArray ja = json.getJSONArray("dishes");
			for (int i = 0; i < ja.length(); i++) {
				DishList.Dish r = new DishList.Dish();
				r.onParseJson(ja.getJSONObject(i));
				dishes.add(r);
			}
		}
		// Favorites come from the "favos" key and are parsed with the same Recipe type as the
		// recipes array.
		if (json.has("favos")) {
			JSONArray ja = json.getJSONArray("favos");
			for (int i = 0; i < ja.length(); i++) {
				RecipeList.Recipe r = new RecipeList.Recipe();
				r.onParseJson(ja.getJSONObject(i));
				favors.add(r);
			}
		}
	}
}
