/*
 * Singleton that keeps recipes in a Repository at a fixed recipe/ingredientslist folder on
 * external storage, one entry per recipe keyed by its cook_id as a string. The path does not
 * include the package name, so the context passed in is never used to build it. Recipes can be
 * saved and deleted one at a time or all at once. They are read back as a list with their dish
 * data reset, or loaded singly through a new Repository on the same path.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.RecipeList;

import java.util.ArrayList;

public class IngredientsListRespository {
	private static IngredientsListRespository instance;
	private String LIST_PATH = "";
	private Repository repository;

	private IngredientsListRespository(Context c) {
		buildPath(c);
		repository = new Repository(LIST_PATH);
	}

	private void buildPath(Context c) {
		LIST_PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
				+ "recipe/ingredientslist/";
	}

	public static IngredientsListRespository getInstance(Context c) {
		if (instance == null)
			instance = new IngredientsListRespository(c);
		return instance;
	}

	public boolean saveRecipe(RecipeList.Recipe recipe) {
		repository.addEntry(recipe.cook_id + "", recipe);
		// Reports true unconditionally; any exception from addEntry is not caught here and reaches
		// the caller.
		return true;
	}

	public void deleteRecipe(RecipeList.Recipe recipe) {
		try {
			repository.remove(recipe.cook_id + "");
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	private void deleteRecipe(String cookId) {
		try {
			repository.remove(cookId);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public void deleteRecipes() {
		try {
			ArrayList<String> keys = repository.keys();
			// This loop relies on keys() returning the live key list that remove shrinks, so
			// removing the first key again and again empties the store.
			while (keys.size() > 0) {
				repository.remove(keys.get(0));
			}
		} catch (Exception e) {
			Logger.w(e);
		}

	}

	public ArrayList<RecipeList.Recipe> getRecipes() {
		ArrayList<RecipeList.Recipe> results = new ArrayList<RecipeList.Recipe>();
		ArrayList<String> keys = repository.keys();
		ArrayList<String> tempKeys = new ArrayList<String>();
		// Copies the keys so the loop walks a snapshot rather than the list keys() returned.
		tempKeys.addAll(keys);
		for (int i = 0, cnt = tempKeys.size(); i < cnt; i++) {
			String key = tempKeys.get(i);
			try {
				// An entry whose read or cast throws is logged and left out of the results.
				RecipeList.Recipe r = (RecipeList.Recipe) repository.getEntry(key);
				results.add(r);
				// Each returned recipe has its dish data reset, with dish_count set to 0 and an
				// empty dishes list.
				r.dish_count = 0;
				r.dishes = new ArrayList<>();
			} catch (Exception e) {
				Logger.w(e);
			}
		}
		return results;
	}

	public RecipeList.Recipe getRecipe(int cookId) {
		String requestCode = cookId + "";
		// Reads through a new Repository on the same path instead of the shared field. The key is
		// cookId as a decimal string, so 17 reads entry "17".
		Repository repositoryFavor = new Repository(LIST_PATH);
		RecipeList.Recipe recipe = null;
		try {
			recipe = (RecipeList.Recipe) repositoryFavor.getEntry(requestCode);
		} catch (Exception e) {
			Logger.w(e);
		}
		return recipe;
	}
}
