/*
 * Builds a three-level ingredient tree from the result array: group, then catalog, then child
 * names, with each level a RecipeList.Ingredient that has only its name set.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IngredientsBean extends Bean {

	private static final long serialVersionUID = 2213607223703156941L;
	
	public ArrayList<RecipeList.Ingredient> ingredients = new ArrayList<RecipeList.Ingredient>();

	@Override
	protected void onParseJson(JSONObject json) throws Exception {
		JSONArray ja = json.getJSONArray("result");
		for(int i=0;i<ja.length();i++){
			JSONObject element = ja.getJSONObject(i);
			// Example: {catalog_group:"A", catalogs:[{catalog:"B", children:["c","d"]}]} gives A
			// with one child B, which has the two children c and d.
			String parent = element.getString("catalog_group");
			RecipeList.Ingredient ingre = new RecipeList.Ingredient();
			ingre.name = parent;
			// The keys catalog_group, catalogs, catalog and children are all required; any missing
			// one throws and stops the parse.
			JSONArray array = element.getJSONArray("catalogs");
			for(int j=0;j<array.length();j++){
				RecipeList.Ingredient catalog = new RecipeList.Ingredient();
				JSONObject catalogObject = array.getJSONObject(j);
				catalog.name = catalogObject.getString("catalog");
				JSONArray children = catalogObject.getJSONArray("children");
				for(int k=0;k<children.length();k++){
					RecipeList.Ingredient childIngredient = new RecipeList.Ingredient();
					childIngredient.name = children.getString(k);
					catalog.children.add(childIngredient);
				}
				ingre.children.add(catalog);
			}
			ingredients.add(ingre);
		}
		
	}

	
}
