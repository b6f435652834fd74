package com.cyveren.stubapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints of the backend stand-in for recipes, episodes, menus, ingredients, search and favourites.
 * Favourites are kept under "collects": user id to the recipe ids, newest last.
 */
final class RecipeApi {

	static void register(Backend backend) {
		backend.route("/recipe/detail", (args, form) -> {
			JSONObject recipe = backend.recipe(args[0]);
			recipe.put("clicks", recipe.optInt("clicks") + 1);
			JSONObject detail = counted(backend, recipe);
			detail.put("collect_status", collects(backend, form.get("user_id")).contains(recipe.getInt("cook_id")) ? 1 : 0);
			for (JSONObject user : Backend.items(backend.list("users"))) {
				if (user.optString("user_id").equals(recipe.optString("author_id"))) {
					detail.put("author_photo", user.optString("user_photo"));
					detail.put("author_verified", user.optInt("verified"));
				}
			}
			List<JSONObject> comments = of(backend, "comments", "recipe_id", recipe.getInt("cook_id"));
			Collections.reverse(comments);
			detail.put("recent_comments", new JSONArray(comments.subList(0, Math.min(2, comments.size()))));
			List<JSONObject> dishes = of(backend, "dishes", "cook_id", recipe.getInt("cook_id"));
			Collections.reverse(dishes);
			detail.put("dishes", new JSONArray(dishes.subList(0, Math.min(9, dishes.size()))));
			return detail;
		});
		// The keyword search looks in the ingredients, the plain search also in titles and tags.
		backend.route("/recipe/keyword", (args, form) -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject r : Backend.items(backend.list("recipes"))) {
				if (matches(words(r, false), form.get("keyword")) && tagged(r, form.get("tag"))) {
					found.add(summary(backend, r));
				}
			}
			return Backend.with("recipes", Backend.page(found, args, 0));
		});
		backend.route("/recipe/search", (args, form) -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject r : Backend.items(backend.list("recipes"))) {
				if (matches(words(r, true), form.get("keyword")) && tagged(r, form.get("tag"))) {
					found.add(summary(backend, r));
				}
			}
			return Backend.with("recipes", Backend.page(found, args, 0));
		});
		backend.route("/recipe/suggests", (args, form) -> {
			List<String> suggests = new ArrayList<String>();
			for (JSONObject r : Backend.items(backend.list("recipes"))) {
				for (String word : words(r, true)) {
					if (word.contains(form.get("query")) && !suggests.contains(word) && suggests.size() < 10) {
						suggests.add(word);
					}
				}
			}
			return Backend.with("suggests", new JSONArray(suggests));
		});
		backend.route("/recipe/hots", (args, form) -> {
			List<JSONObject> hots = new ArrayList<JSONObject>();
			for (JSONObject r : Backend.items(backend.list("recipes"))) {
				hots.add(summary(backend, r));
			}
			hots.sort((a, b) -> b.optInt("clicks") - a.optInt("clicks"));
			return Backend.with("recipes", Backend.page(hots, args, 0));
		});
		backend.route("/recipe/menurecipe", (args, form) ->
				Backend.with("recipes", Backend.page(recipes(backend, backend.find("menus", "id", args[0]).getJSONArray("recipes")), args, 1)));
		backend.route("/abiteofchina/recipes", (args, form) ->
				Backend.with("recipes", Backend.page(recipes(backend, backend.find("episodes", "id", args[0]).getJSONArray("recipes")), args, 1)));
		backend.route("/user/userrecipes", (args, form) -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject r : Backend.items(backend.list("recipes"))) {
				if (r.optString("author_id").equals(args[0])) {
					found.add(summary(backend, r));
				}
			}
			return Backend.with("recipes", Backend.page(found, args, 1));
		});
		backend.route("/user/favorites", (args, form) -> {
			JSONArray ids = new JSONArray();
			List<Integer> collects = collects(backend, args[0]);
			for (int i = collects.size() - 1; i >= 0; i--) {
				if (tagged(backend.recipe("" + collects.get(i)), form.get("tag"))) {
					ids.put(collects.get(i));
				}
			}
			return Backend.with("recipes", Backend.page(recipes(backend, ids), args, 1));
		});
		backend.route("/user/addCollect", (args, form) -> {
			JSONArray collects = backend.data.getJSONObject("collects").optJSONArray(form.get("userid"));
			int id = backend.recipe(form.get("recipe_id")).getInt("cook_id");
			if (collects == null) {
				collects = new JSONArray();
				backend.data.getJSONObject("collects").put(form.get("userid"), collects);
			}
			if (collects(backend, form.get("userid")).contains(id)) {
				throw new Backend.Refusal("已经收藏过了");
			}
			collects.put(id);
			return new JSONObject();
		});
		backend.route("/user/cancelCollect", (args, form) -> {
			int index = collects(backend, form.get("userid")).indexOf(Integer.parseInt(form.get("recipe_id")));
			if (index < 0) {
				throw new Backend.Refusal("没有收藏这道菜谱");
			}
			backend.data.getJSONObject("collects").getJSONArray(form.get("userid")).remove(index);
			return new JSONObject();
		});
	}

	/** A list's item: the recipe without its steps, story and tips, which the detail gives. */
	private static JSONObject summary(Backend backend, JSONObject recipe) throws Exception {
		JSONObject summary = counted(backend, recipe);
		summary.remove("cookstep");
		summary.remove("cookstory");
		summary.remove("tips");
		return summary;
	}

	/** A copy of the recipe with the counts the state holds now. */
	private static JSONObject counted(Backend backend, JSONObject recipe) throws Exception {
		JSONObject copy = new JSONObject(recipe.toString());
		int id = recipe.getInt("cook_id");
		int favourites = 0;
		for (String user : keys(backend.data.getJSONObject("collects"))) {
			if (collects(backend, user).contains(id)) {
				favourites++;
			}
		}
		copy.put("favo_counts", favourites);
		copy.put("dish_count", of(backend, "dishes", "cook_id", id).size());
		copy.put("comments_count", of(backend, "comments", "recipe_id", id).size());
		return copy;
	}

	private static List<JSONObject> recipes(Backend backend, JSONArray ids) throws Exception {
		List<JSONObject> recipes = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length(); i++) {
			recipes.add(summary(backend, backend.recipe(ids.getString(i))));
		}
		return recipes;
	}

	/** The items of a list whose key holds the id. */
	private static List<JSONObject> of(Backend backend, String list, String key, int id) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : Backend.items(backend.list(list))) {
			if (o.optInt(key) == id) {
				found.add(o);
			}
		}
		return found;
	}

	private static List<Integer> collects(Backend backend, String user) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		JSONArray collects = backend.data.getJSONObject("collects").optJSONArray(user);
		for (int i = 0; collects != null && i < collects.length(); i++) {
			ids.add(collects.getInt(i));
		}
		return ids;
	}

	/** The ingredient names of the recipe; with all, also its title and tags. */
	private static List<String> words(JSONObject recipe, boolean all) throws Exception {
		List<String> words = new ArrayList<String>();
		for (String part : new String[] { "major", "minor" }) {
			for (JSONObject ingredient : Backend.items(recipe.getJSONArray(part))) {
				words.add(ingredient.getString("title"));
			}
		}
		if (all) {
			words.add(0, recipe.getString("title"));
			for (JSONObject tag : Backend.items(recipe.getJSONArray("tags"))) {
				words.add(tag.getString("text"));
			}
		}
		return words;
	}

	private static boolean matches(List<String> words, String keyword) {
		for (String word : words) {
			if (word.contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	/** An empty tag takes every recipe. */
	private static boolean tagged(JSONObject recipe, String tag) throws Exception {
		return tag == null || tag.isEmpty() || Backend.tagged(recipe, tag);
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}
}
