package com.cyveren.stubapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints of the backend stand-in for recipes, episodes, menus, ingredients, search and favourites.
 * Favourites are the {user_id, cook_id} pairs under "favorites", newest first, which UserApi lists.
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
					// The author as a user, whose social nicks the sharing texts name. Passwords stay here.
					JSONObject author = new JSONObject(user.toString());
					author.remove("password");
					detail.put("user", author);
				}
			}
			// The latest comments and dishes, shaped as the comment and dish lists give them.
			DishApi shape = new DishApi(backend);
			List<JSONObject> comments = of(backend, "comments", "recipe_id", recipe.getInt("cook_id"));
			Collections.reverse(comments);
			JSONArray recents = new JSONArray();
			for (JSONObject c : comments.subList(0, Math.min(2, comments.size()))) {
				recents.put(shape.recipeComment(c));
			}
			detail.put("recent_comments", recents);
			List<JSONObject> dishes = of(backend, "dishes", "cook_id", recipe.getInt("cook_id"));
			Collections.reverse(dishes);
			JSONArray shown = new JSONArray();
			for (JSONObject d : dishes.subList(0, Math.min(9, dishes.size()))) {
				shown.put(shape.dish(d, form));
			}
			detail.put("dishes", shown);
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
		backend.route("/user/addCollect", (args, form) -> {
			int id = backend.recipe(form.get("recipe_id")).getInt("cook_id");
			if (collects(backend, form.get("userid")).contains(id)) {
				throw new Backend.Refusal("已经收藏过了");
			}
			JSONArray favorites = backend.list("favorites");
			for (int i = favorites.length(); i > 0; i--) {
				favorites.put(i, favorites.get(i - 1));
			}
			favorites.put(0, Backend.with("user_id", form.get("userid"), "cook_id", id));
			return new JSONObject();
		});
	}

	/** A list's item: the recipe without its steps, story and tips, which the detail gives. */
	static JSONObject summary(Backend backend, JSONObject recipe) throws Exception {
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
		copy.put("favo_counts", of(backend, "favorites", "cook_id", id).size());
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
		for (JSONObject f : Backend.items(backend.list("favorites"))) {
			if (f.optString("user_id").equals(user)) {
				ids.add(f.getInt("cook_id"));
			}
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
}
