package com.cyveren.stubapi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints of the backend stand-in for dishes, likes, uploads and comments. The state:
 * "dishes" (dish_id, cook_id, author_id, image, thumb, description, publishtime), "dish_likes"
 * (dish_id, user_id), "dish_comments" (id, dish_id, parentId, author_id, content, time) and
 * "comments", the recipes' comments (id, recipe_id, type, parentId, author_id, content, time).
 * Counts, like states and authors are worked out for each reply; lists come newest first.
 */
final class DishApi {

	private final Backend backend;

	DishApi(Backend backend) {
		this.backend = backend;
	}

	static void register(Backend backend) {
		DishApi api = new DishApi(backend);
		backend.route("/recipe/recipedishes", (args, form) -> {
			// Pages after the first send the newest dish_id they started from, so dishes uploaded
			// since then don't shift the pages.
			int latest = Integer.parseInt(args[3]);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject d : api.newest("dishes")) {
				if (d.optString("cook_id").equals(args[0]) && (latest == 0 || d.getInt("dish_id") <= latest)) {
					found.add(api.item(d, form));
				}
			}
			return Backend.with("dishes", Backend.page(found, args, 1));
		});
		backend.route("/recipe/userdishes", (args, form) -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject d : api.newest("dishes")) {
				if (d.optString("author_id").equals(args[0])) {
					found.add(api.item(d, form));
				}
			}
			return Backend.with("dishes", Backend.page(found, args, 1));
		});
		backend.route("/recipe/dish", (args, form) -> {
			JSONObject dish = backend.find("dishes", "dish_id", args[0]);
			return Backend.with("dish", api.dish(dish, form), "comments", new JSONArray(api.dishComments(args[0])));
		});
		backend.route("/recipe/dishlikes", (args, form) -> {
			backend.find("dishes", "dish_id", args[0]);
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (JSONObject like : api.likes(args[0])) {
				users.add(api.user(like.getString("user_id")));
			}
			return Backend.with("users", Backend.page(users, args, 1));
		});
		backend.route("/recipe/likedish", (args, form) -> {
			String user = api.signedIn(form);
			backend.find("dishes", "dish_id", args[0]);
			if (api.like(args[0], user) < 0) {
				backend.list("dish_likes").put(Backend.with("dish_id", Integer.parseInt(args[0]), "user_id", user));
			}
			return Backend.with("likes_count", api.likes(args[0]).size());
		});
		backend.route("/recipe/cancellikedish", (args, form) -> {
			int like = api.like(args[0], api.signedIn(form));
			if (like >= 0) {
				backend.list("dish_likes").remove(like);
			}
			return Backend.with("likes_count", api.likes(args[0]).size());
		});
		backend.route("/recipe/uploaddish", (args, form) -> {
			String user = api.signedIn(form);
			backend.recipe(form.get("recipe_id"));
			if (form.get("image") == null) {
				throw new Backend.Refusal("请选择作品图片");
			}
			int id = api.nextId("dishes", "dish_id");
			backend.list("dishes").put(Backend.with("dish_id", id, "cook_id", Integer.parseInt(form.get("recipe_id")), "author_id", user,
					"image", form.get("image"), "thumb", form.get("image"), "description", form.get("description"), "publishtime", now()));
			return Backend.with("id", id, "image_url", form.get("image"));
		});
		backend.route("/recipe/deletedish", (args, form) -> {
			api.remove("dishes", "dish_id", args[0], api.signedIn(form), "只能删除自己的作品");
			api.removeAll("dish_likes", args[0]);
			api.removeAll("dish_comments", args[0]);
			return new JSONObject();
		});
		backend.route("/recipe/adddishcomment", (args, form) -> {
			String user = api.signedIn(form);
			backend.find("dishes", "dish_id", form.get("dish_id"));
			JSONObject comment = Backend.with("id", api.nextId("dish_comments", "id"), "dish_id", Integer.parseInt(form.get("dish_id")),
					"parentId", Integer.parseInt(form.get("post_id")), "author_id", user, "content", form.get("content"), "time", now());
			backend.list("dish_comments").put(comment);
			return Backend.with("comment", api.dishComment(comment));
		});
		backend.route("/recipe/deldishcomment", (args, form) -> {
			api.remove("dish_comments", "id", form.get("comment_id"), api.signedIn(form), "只能删除自己的评论");
			return new JSONObject();
		});
		backend.route("/recipe/flatcomments", (args, form) -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject c : api.newest("comments")) {
				if (c.optString("recipe_id").equals(args[0])) {
					found.add(api.recipeComment(c));
				}
			}
			return Backend.with("comments", Backend.page(found, args, 1));
		});
		backend.route("/user/addrecipecomment", (args, form) -> {
			String user = api.signedIn(form);
			backend.recipe(form.get("recipe_id"));
			JSONObject comment = Backend.with("id", api.nextId("comments", "id"), "recipe_id", Integer.parseInt(form.get("recipe_id")),
					"type", Integer.parseInt(form.get("type")), "parentId", Integer.parseInt(form.get("post_id")), "author_id", user,
					"content", form.get("content"), "time", now());
			backend.list("comments").put(comment);
			return Backend.with("comment", api.recipeComment(comment));
		});
		backend.route("/user/delrecipecomment", (args, form) -> {
			api.remove("comments", "id", form.get("comment_id"), api.signedIn(form), "只能删除自己的评论");
			return new JSONObject();
		});
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The items of a list, the last added first. */
	List<JSONObject> newest(String list) throws Exception {
		List<JSONObject> items = Backend.items(backend.list(list));
		Collections.reverse(items);
		return items;
	}

	private int nextId(String list, String idKey) throws Exception {
		int id = 0;
		for (JSONObject o : Backend.items(backend.list(list))) {
			id = Math.max(id, o.getInt(idKey));
		}
		return id + 1;
	}

	/** The user the request is sent for (the user_id field), who must exist. */
	private String signedIn(Map<String, String> form) throws Exception {
		for (JSONObject u : Backend.items(backend.list("users"))) {
			if (u.optString("user_id").equals(form.get("user_id"))) {
				return form.get("user_id");
			}
		}
		throw new Backend.Refusal("请先登录");
	}

	/** Removes an item that the user wrote, refusing one of another user. */
	private void remove(String list, String idKey, String id, String user, String refusal) throws Exception {
		JSONArray items = backend.list(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(idKey).equals(id)) {
				if (!items.getJSONObject(i).optString("author_id").equals(user)) {
					throw new Backend.Refusal(refusal);
				}
				items.remove(i);
				return;
			}
		}
		throw new Backend.Refusal("没有找到");
	}

	/** Removes the items of a list that belong to a dish. */
	private void removeAll(String list, String dishId) throws Exception {
		JSONArray items = backend.list(list);
		for (int i = items.length() - 1; i >= 0; i--) {
			if (items.getJSONObject(i).optString("dish_id").equals(dishId)) {
				items.remove(i);
			}
		}
	}

	/** A user as the app reads one (UserBean). */
	private JSONObject user(String id) throws Exception {
		JSONObject u = backend.find("users", "user_id", id);
		return Backend.with("user_id", id, "nick", u.optString("nick"), "user_photo", u.optString("user_photo"), "verified", u.optInt("verified"));
	}

	/** The likes of a dish, the latest first. */
	private List<JSONObject> likes(String dishId) throws Exception {
		List<JSONObject> likes = new ArrayList<JSONObject>();
		for (JSONObject like : newest("dish_likes")) {
			if (like.optString("dish_id").equals(dishId)) {
				likes.add(like);
			}
		}
		return likes;
	}

	/** The index of the user's like of the dish in "dish_likes", or -1. */
	private int like(String dishId, String user) throws Exception {
		JSONArray likes = backend.list("dish_likes");
		for (int i = 0; i < likes.length(); i++) {
			if (likes.getJSONObject(i).optString("dish_id").equals(dishId) && likes.getJSONObject(i).optString("user_id").equals(user)) {
				return i;
			}
		}
		return -1;
	}

	/** A dish as DishList.Dish reads it, with its like state for the user the request is sent for. */
	JSONObject dish(JSONObject stored, Map<String, String> form) throws Exception {
		String id = stored.optString("dish_id");
		JSONArray likers = new JSONArray();
		for (JSONObject like : likes(id)) {
			likers.put(user(like.getString("user_id")));
		}
		return new JSONObject(stored.toString()).put("author", user(stored.optString("author_id")))
				.put("cook_title", backend.recipe(stored.optString("cook_id")).optString("title"))
				.put("like_users", likers).put("likes_count", likers.length())
				.put("like_state", like(id, form.get("user_id")) < 0 ? 0 : 1)
				.put("comments_count", dishComments(id).size());
	}

	/** A dish of a list (DishListItemBean) with its two latest comments. */
	private JSONObject item(JSONObject stored, Map<String, String> form) throws Exception {
		List<JSONObject> comments = dishComments(stored.optString("dish_id"));
		return Backend.with("dish", dish(stored, form), "comments",
				Backend.with("recents", new JSONArray(comments.subList(0, Math.min(2, comments.size())))));
	}

	private List<JSONObject> dishComments(String dishId) throws Exception {
		List<JSONObject> comments = new ArrayList<JSONObject>();
		for (JSONObject c : newest("dish_comments")) {
			if (c.optString("dish_id").equals(dishId)) {
				comments.add(dishComment(c));
			}
		}
		return comments;
	}

	private JSONObject dishComment(JSONObject stored) throws Exception {
		return new JSONObject(stored.toString()).put("author", user(stored.optString("author_id")));
	}

	/** A recipe comment as CommentList.Comment reads it, its author's fields flat. */
	JSONObject recipeComment(JSONObject stored) throws Exception {
		JSONObject author = user(stored.optString("author_id"));
		return new JSONObject(stored.toString()).put("author_id", Integer.parseInt(stored.optString("author_id")))
				.put("author_nick", author.optString("nick")).put("user_photo", author.optString("user_photo"))
				.put("author_verified", author.optInt("verified"));
	}
}
