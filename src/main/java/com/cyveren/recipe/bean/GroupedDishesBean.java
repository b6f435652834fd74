/*
 * Parses result.groupeddishes into groups, each holding one recipe and the dishes made from it.
 * GroupedDish fills the recipe by reflection only and parses each dish through DishList.Dish, so
 * the recipe and dishes keys are both required in every group.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupedDishesBean extends Bean {

	private static final long serialVersionUID = -9132868629257425460L;
	
	public ArrayList<GroupedDish> groupedDishes = new ArrayList<GroupedDish>();
	
	@Override
	protected void onParseJson(JSONObject jsonobj) throws Exception {
		JSONObject jsonDish = jsonobj.getJSONObject("result");
		JSONArray jsonArray = jsonDish.getJSONArray("groupeddishes");
		for(int i=0;i<jsonArray.length();i++){
			JSONObject dChild = jsonArray.getJSONObject(i);
			GroupedDish hotDish = new GroupedDish();
			hotDish.onParseJson(dChild);
			groupedDishes.add(hotDish);
		}
	}
	
	/**
	 * An inner, non-static class, so each GroupedDish holds a reference to the enclosing
	 * GroupedDishesBean that creates it.
	 */
	public class GroupedDish extends Bean{

		private static final long serialVersionUID = -6760541819540430216L;
		public RecipeList.Recipe recipe;
		public ArrayList<DishList.Dish> dishes = new ArrayList<DishList.Dish>();
		/**
		 * Not set by parsing; it starts false for each group.
		 */
		public boolean showSecond = false;
		
		@Override
		protected void onParseJson(JSONObject jsonobj) throws Exception {
			recipe = new RecipeList.Recipe();
			ReflectionFactory.fillProperty(jsonobj.getJSONObject("recipe"), recipe);
			JSONArray ja = jsonobj.getJSONArray("dishes");
			for(int i=0;i<ja.length();i++){
				DishList.Dish dish = new DishList.Dish();
				dish.onParseJson(ja.getJSONObject(i));
				dishes.add(dish);
			}
		}
	}

}
