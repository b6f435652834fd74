package com.cyveren.stubapi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints of the backend stand-in for users: sign in and up, profiles, follows, favourites and sync.
 * The caller is the user whose id the form's user_id (or userid) names; "" or "0" is a guest.
 * State: "users" (with passwords), "follows" ({user_id, fid}: user_id follows fid, newest first),
 * "favorites" ({user_id, cook_id}, newest first), "social_accounts" ({user_id, channel, auid,
 * token, nick, expire_in}) and "device_favorites" ({duid, cook_id}: the favourites a device kept
 * while signed out, duid being its imei and mac).
 */
final class UserApi {

	/** Relationship codes as the app reads them. */
	static final int GUEST = -1, NONE = 0, FOLLOWING = 1, FAN = 2, MUTUAL = 3, SELF = 4;

	private final Backend backend;
	private JSONArray areas;

	UserApi(Backend backend) {
		this.backend = backend;
	}

	static void register(Backend backend) {
		UserApi api = new UserApi(backend);
		backend.route("/user/signin", api::signIn);
		backend.route("/user/signup", api::signUp);
		backend.route("/user/checkauid", (args, form) -> Backend.with("user", api.login(api.boundUser(form))));
		backend.route("/user/bindnewaccount", api::bindNewAccount);
		backend.route("/user/bindoldaccount", api::bindOldAccount);
		backend.route("/user/bindsocialaccount", api::bindSocial);
		backend.route("/user/unbindsocial", api::unbindSocial);
		backend.route("/user/info", api::info);
		backend.route("/user/uploadUserPhoto", api::editInfo);
		backend.route("/user/uploadusercover", api::editCover);
		backend.route("/user/follow", api::follow);
		backend.route("/user/unfollow", api::unfollow);
		backend.route("/user/following", (args, form) -> Backend.with("follows", api.friends(args, form, "user_id", "fid")));
		backend.route("/user/followers", (args, form) -> Backend.with("fans", api.friends(args, form, "fid", "user_id")));
		backend.route("/user/favorites", api::favorites);
		backend.route("/user/cancelCollect", api::cancelFavorite);
		backend.route("/user/dsyncfavorrecipes", api::syncFavorites);
	}

	// ---- accounts ----

	private JSONObject signIn(String[] args, Map<String, String> form) throws Exception {
		String email = form.get("email");
		String mobile = form.get("mobile");
		for (JSONObject u : Backend.items(backend.list("users"))) {
			if (!empty(email) && email.equalsIgnoreCase(u.optString("email")) || !empty(mobile) && mobile.equals(u.optString("mobile"))) {
				if (!u.getString("password").equals(form.get("password"))) {
					throw new Backend.Refusal("密码错误");
				}
				return Backend.with("user", login(u));
			}
		}
		throw new Backend.Refusal("该帐号不存在");
	}

	private JSONObject signUp(String[] args, Map<String, String> form) throws Exception {
		return Backend.with("userid", newUser(form).getString("user_id"));
	}

	/** A new user from the form's email, password, nick and profile fields. */
	private JSONObject newUser(Map<String, String> form) throws Exception {
		String email = form.get("email");
		int max = 0;
		for (JSONObject u : Backend.items(backend.list("users"))) {
			if (u.optString("email").equalsIgnoreCase(email)) {
				throw new Backend.Refusal("该邮箱已被注册");
			}
			max = Math.max(max, Integer.parseInt(u.getString("user_id")));
		}
		JSONObject u = Backend.with("user_id", String.valueOf(max + 1), "nick", form.get("nick"), "email", email,
				"password", form.get("password"), "mobile", value(form, "mobile"), "gender", number(form.get("gender")),
				"user_photo", value(form, "user_photo"), "user_cover", "", "introduction", value(form, "introduction"),
				"location", value(form, "location"), "point", 0, "verified", 0);
		backend.list("users").put(u);
		return u;
	}

	/** The user a social account (auid, channel) is bound to. */
	private JSONObject boundUser(Map<String, String> form) throws Exception {
		for (JSONObject a : Backend.items(backend.list("social_accounts"))) {
			if (a.getString("auid").equals(form.get("auid")) && a.getInt("channel") == number(form.get("channel"))) {
				return user(a.getString("user_id"));
			}
		}
		throw new Backend.Refusal("该帐号尚未绑定");
	}

	private JSONObject bindNewAccount(String[] args, Map<String, String> form) throws Exception {
		JSONObject u = newUser(form);
		bind(u, form);
		return Backend.with("user", login(u));
	}

	private JSONObject bindOldAccount(String[] args, Map<String, String> form) throws Exception {
		for (JSONObject u : Backend.items(backend.list("users"))) {
			if (u.optString("email").equalsIgnoreCase(form.get("email"))) {
				if (!u.getString("password").equals(form.get("password"))) {
					throw new Backend.Refusal("密码错误");
				}
				bind(u, form);
				return Backend.with("user", login(u));
			}
		}
		throw new Backend.Refusal("该帐号不存在");
	}

	/** Binds the form's social account to the user, in place of any earlier binding of it. */
	private void bind(JSONObject u, Map<String, String> form) throws Exception {
		JSONArray accounts = backend.list("social_accounts");
		int channel = number(form.get("channel"));
		for (int i = accounts.length() - 1; i >= 0; i--) {
			JSONObject a = accounts.getJSONObject(i);
			if (a.getString("auid").equals(form.get("auid")) && a.getInt("channel") == channel) {
				accounts.remove(i);
			}
		}
		// sign-in's binding sends expireIn, the settings screen expire_in
		String expire = form.containsKey("expireIn") ? form.get("expireIn") : form.get("expire_in");
		long expireIn = empty(expire) ? 0 : Long.parseLong(expire);
		accounts.put(Backend.with("user_id", u.getString("user_id"), "channel", channel, "auid", form.get("auid"),
				"token", value(form, "token"), "nick", value(form, "anick"), "expire_in", expireIn));
	}

	/** Binds a social account to the signed-in caller from the settings screen: one a channel, a new one replaces it. */
	private JSONObject bindSocial(String[] args, Map<String, String> form) throws Exception {
		JSONObject u = signedIn(form);
		remove(backend.list("social_accounts"), "user_id", u.getString("user_id"), "channel", String.valueOf(number(form.get("channel"))));
		bind(u, form);
		return new JSONObject();
	}

	/** Removes the caller's account that the auid and channel name; refused when there is none. */
	private JSONObject unbindSocial(String[] args, Map<String, String> form) throws Exception {
		String id = signedIn(form).getString("user_id");
		JSONArray accounts = backend.list("social_accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (a.getString("user_id").equals(id) && a.getString("auid").equals(form.get("auid")) && a.getInt("channel") == number(form.get("channel"))) {
				accounts.remove(i);
				return new JSONObject();
			}
		}
		throw new Backend.Refusal("没有绑定该账号");
	}

	/** What a signed-in user gets: the profile with email, sign and the bound social accounts. */
	private JSONObject login(JSONObject u) throws Exception {
		String id = u.getString("user_id");
		JSONObject login = profile(u, id).put("email", u.optString("email")).put("mobile", u.optString("mobile"))
				.put("setted_email", empty(u.optString("email")) ? 0 : 1)
				.put("sign", sign(u));
		JSONArray accounts = new JSONArray();
		for (JSONObject a : Backend.items(backend.list("social_accounts"))) {
			if (a.getString("user_id").equals(id)) {
				JSONObject copy = new JSONObject(a.toString());
				copy.remove("user_id");
				accounts.put(copy);
			}
		}
		return login.put("social_accounts", accounts);
	}

	/** The sign that sign-in issues the user; it goes stale when the password changes. */
	static String sign(JSONObject u) throws Exception {
		return Integer.toHexString((u.getString("user_id") + u.getString("password")).hashCode());
	}

	// ---- profiles ----

	private JSONObject info(String[] args, Map<String, String> form) throws Exception {
		String id = args[0];
		JSONObject p = profile(user(id), caller(form));
		JSONArray recipes = new JSONArray();
		for (JSONObject r : Backend.items(backend.list("recipes"))) {
			if (r.optString("author_id").equals(id)) {
				recipes.put(RecipeApi.summary(backend, r));
			}
		}
		JSONArray dishes = new JSONArray();
		DishApi shape = new DishApi(backend);
		for (JSONObject d : shape.newest("dishes")) {
			if (d.optString("author_id").equals(id)) {
				dishes.put(shape.dish(d, form));
			}
		}
		return Backend.with("user", p.put("recipes", recipes).put("dishes", dishes).put("favos", new JSONArray(favoriteRecipes(id))));
	}

	/** The user as others see it: no password or email, with counts and the viewer's relationship. */
	JSONObject profile(JSONObject u, String viewer) throws Exception {
		String id = u.getString("user_id");
		JSONObject p = new JSONObject(u.toString());
		p.remove("password");
		p.remove("email");
		p.remove("mobile");
		int recipes = 0;
		for (JSONObject r : Backend.items(backend.list("recipes"))) {
			recipes += r.optString("author_id").equals(id) ? 1 : 0;
		}
		int dishes = 0;
		for (JSONObject d : Backend.items(backend.list("dishes"))) {
			dishes += d.optString("author_id").equals(id) ? 1 : 0;
		}
		return p.put("following_count", pairs("follows", "user_id", id).size())
				.put("followers_count", pairs("follows", "fid", id).size()).put("recipes_count", recipes)
				.put("dishes_count", dishes).put("favorites_count", pairs("favorites", "user_id", id).size())
				.put("relationship", viewer == null ? NONE : relationship(viewer, id));
	}

	/**
	 * Edits the caller's profile: nick, introduction and gender when given, the area from
	 * province_id and city_id, and the photo when a file was sent.
	 */
	private JSONObject editInfo(String[] args, Map<String, String> form) throws Exception {
		JSONObject u = signedIn(form);
		for (String key : new String[] { "nick", "introduction", "user_photo" }) {
			if (!empty(form.get(key))) {
				u.put(key, form.get(key));
			}
		}
		if (!empty(form.get("gender"))) {
			u.put("gender", number(form.get("gender")));
		}
		String location = location(number(form.get("province_id")), number(form.get("city_id")));
		if (location != null) {
			u.put("location", location);
		}
		return Backend.with("user_photo", u.optString("user_photo"));
	}

	private JSONObject editCover(String[] args, Map<String, String> form) throws Exception {
		JSONObject u = signedIn(form);
		if (empty(form.get("user_cover"))) {
			throw new Backend.Refusal("请选择封面图片");
		}
		u.put("user_cover", form.get("user_cover"));
		return Backend.with("user_cover", u.getString("user_cover"));
	}

	/**
	 * The name of a city in the app's area list (raw/location_area): "province city", or one name
	 * where both are the same; null for an unknown pair.
	 */
	private String location(int provinceId, int cityId) throws Exception {
		if (areas == null) {
			File file = new File("src/main/res/raw/location_area.json");
			areas = new JSONObject(new String(Files.readAllBytes(file.toPath()), "utf-8")).getJSONArray("result");
		}
		for (JSONObject province : Backend.items(areas)) {
			for (JSONObject city : Backend.items(province.getJSONArray("children"))) {
				if (province.getInt("id") == provinceId && city.getInt("id") == cityId) {
					String p = province.getString("name");
					String c = city.getString("name");
					return p.equals(c) ? p : p + " " + c;
				}
			}
		}
		return null;
	}

	// ---- follows ----

	private JSONObject follow(String[] args, Map<String, String> form) throws Exception {
		String me = signedIn(form).getString("user_id");
		String fid = user(form.get("fid")).getString("user_id");
		if (fid.equals(me)) {
			throw new Backend.Refusal("不能关注自己");
		}
		if (follows(me, fid)) {
			throw new Backend.Refusal("已经关注过了");
		}
		prepend(backend.list("follows"), Backend.with("user_id", me, "fid", fid));
		return new JSONObject();
	}

	private JSONObject unfollow(String[] args, Map<String, String> form) throws Exception {
		String me = signedIn(form).getString("user_id");
		if (!remove(backend.list("follows"), "user_id", me, "fid", form.get("fid"))) {
			throw new Backend.Refusal("还没有关注TA");
		}
		return new JSONObject();
	}

	/**
	 * One page of args[0]'s follows (whose key is the user) or fans, each the other user with the
	 * caller's relationship to them; args[1] and args[2] are offset and limit.
	 */
	private JSONArray friends(String[] args, Map<String, String> form, String key, String other) throws Exception {
		String viewer = caller(form);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject f : pairs("follows", key, user(args[0]).getString("user_id"))) {
			String id = f.getString(other);
			rows.add(Backend.with("user", profile(user(id), viewer), "relationship", viewer == null ? GUEST : relationship(viewer, id)));
		}
		return Backend.page(rows, args, 1);
	}

	private boolean follows(String from, String to) throws Exception {
		for (JSONObject f : pairs("follows", "user_id", from)) {
			if (f.getString("fid").equals(to)) {
				return true;
			}
		}
		return false;
	}

	private int relationship(String viewer, String id) throws Exception {
		if (viewer.equals(id)) {
			return SELF;
		}
		boolean following = follows(viewer, id);
		boolean fan = follows(id, viewer);
		return following && fan ? MUTUAL : following ? FOLLOWING : fan ? FAN : NONE;
	}

	// ---- favourites ----

	/** One page of args[0]'s favourite recipes, newest first, of the form's tag if one is given. */
	private JSONObject favorites(String[] args, Map<String, String> form) throws Exception {
		List<JSONObject> recipes = new ArrayList<JSONObject>();
		for (JSONObject r : favoriteRecipes(user(args[0]).getString("user_id"))) {
			if (empty(form.get("tag")) || Backend.tagged(r, form.get("tag"))) {
				recipes.add(r);
			}
		}
		return Backend.with("recipes", Backend.page(recipes, args, 1));
	}

	private List<JSONObject> favoriteRecipes(String id) throws Exception {
		List<JSONObject> recipes = new ArrayList<JSONObject>();
		for (JSONObject f : pairs("favorites", "user_id", id)) {
			recipes.add(RecipeApi.summary(backend, backend.recipe(f.getString("cook_id"))));
		}
		return recipes;
	}

	private JSONObject cancelFavorite(String[] args, Map<String, String> form) throws Exception {
		String me = signedIn(form).getString("user_id");
		if (!remove(backend.list("favorites"), "user_id", me, "cook_id", form.get("recipe_id"))) {
			throw new Backend.Refusal("没有收藏这道菜谱");
		}
		return new JSONObject();
	}

	/**
	 * Merges a device's local favourites: ids holds [{"collection":[ids]},{"delete":[ids]}], the
	 * recipes favoured and unfavoured on the device since its last sync. They change the device's
	 * list; when a user is signed in, the device's list is merged into the account's and the
	 * deleted ones leave it.
	 */
	private JSONObject syncFavorites(String[] args, Map<String, String> form) throws Exception {
		String duid = form.get("imei") + "/" + form.get("mac");
		JSONArray changes = new JSONArray(form.get("ids"));
		JSONArray collection = changes.getJSONObject(0).getJSONArray("collection");
		JSONArray deleted = changes.getJSONObject(1).getJSONArray("delete");
		JSONArray device = backend.list("device_favorites");
		for (int i = 0; i < collection.length(); i++) {
			String id = backend.recipe(collection.getString(i)).getString("cook_id");
			remove(device, "duid", duid, "cook_id", id);
			prepend(device, Backend.with("duid", duid, "cook_id", Integer.parseInt(id)));
		}
		for (int i = 0; i < deleted.length(); i++) {
			remove(device, "duid", duid, "cook_id", deleted.getString(i));
		}
		String me = caller(form);
		if (me != null) {
			JSONArray account = backend.list("favorites");
			List<JSONObject> kept = pairs("device_favorites", "duid", duid);
			for (int i = kept.size() - 1; i >= 0; i--) {
				int id = kept.get(i).getInt("cook_id");
				remove(account, "user_id", me, "cook_id", String.valueOf(id));
				prepend(account, Backend.with("user_id", me, "cook_id", id));
			}
			for (int i = 0; i < deleted.length(); i++) {
				remove(account, "user_id", me, "cook_id", deleted.getString(i));
			}
		}
		return new JSONObject();
	}

	// ---- helpers ----

	private JSONObject user(String id) throws Exception {
		return backend.find("users", "user_id", id);
	}

	/** The id of the signed-in caller, or null for a guest. */
	private String caller(Map<String, String> form) throws Exception {
		String id = !empty(form.get("user_id")) ? form.get("user_id") : form.get("userid");
		for (JSONObject u : Backend.items(backend.list("users"))) {
			if (u.getString("user_id").equals(id)) {
				return id;
			}
		}
		return null;
	}

	private JSONObject signedIn(Map<String, String> form) throws Exception {
		String id = caller(form);
		if (id == null) {
			throw new Backend.Refusal("请先登录");
		}
		return user(id);
	}

	/** The entries of a list whose key has the value. */
	private List<JSONObject> pairs(String list, String key, String value) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : Backend.items(backend.list(list))) {
			if (o.optString(key).equals(value)) {
				found.add(o);
			}
		}
		return found;
	}

	/** Removes the entries matching both pairs; whether there was one. */
	private static boolean remove(JSONArray list, String key1, String value1, String key2, String value2) throws Exception {
		boolean removed = false;
		for (int i = list.length() - 1; i >= 0; i--) {
			JSONObject o = list.getJSONObject(i);
			if (o.optString(key1).equals(value1) && o.optString(key2).equals(value2)) {
				list.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	private static void prepend(JSONArray list, JSONObject item) throws Exception {
		for (int i = list.length(); i > 0; i--) {
			list.put(i, list.get(i - 1));
		}
		list.put(0, item);
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String value(Map<String, String> form, String key) {
		return form.get(key) == null ? "" : form.get(key);
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
