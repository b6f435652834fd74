package com.cyveren.stubapi;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints of the backend stand-in for settings, feedback, social accounts and version checks.
 */
final class SettingApi {

	static void register(Backend backend) {
		// The seed's "version" is the newest release; an older client gets its download, the same
		// or a newer one is refused as up to date.
		backend.route("/app/checkv", (args, form) -> {
			JSONObject version = backend.data.getJSONObject("version");
			if (compare(version.getString("version"), form.get("ver")) <= 0) {
				throw new Backend.Refusal("已是最新版本");
			}
			return Backend.with("d_url", version.getString("d_url"), "des", version.getString("des"));
		});
		backend.route("/user/addFeedback", (args, form) -> {
			if (form.get("comment") == null || form.get("comment").trim().isEmpty()) {
				throw new Backend.Refusal("请填写意见");
			}
			backend.list("feedback").put(Backend.with("user_id", form.get("user_id"), "email", form.get("email"),
					"comment", form.get("comment"), "client", form.get("client")));
			return new JSONObject();
		});
		// One account a channel for each signed-in user: binding again replaces it.
		backend.route("/user/bindsocialaccount", (args, form) -> {
			signedIn(backend, form);
			remove(backend.list("social_bindings"), form.get("user_id"), form.get("channel"));
			backend.list("social_bindings").put(Backend.with("user_id", form.get("user_id"), "channel", form.get("channel"),
					"auid", form.get("auid"), "token", form.get("token"), "expire_in", form.get("expire_in"),
					"anick", form.get("anick")));
			return new JSONObject();
		});
		backend.route("/user/unbindsocial", (args, form) -> {
			signedIn(backend, form);
			if (!remove(backend.list("social_bindings"), form.get("user_id"), form.get("channel"))) {
				throw new Backend.Refusal("没有绑定该账号");
			}
			return new JSONObject();
		});
	}

	private static void signedIn(Backend backend, Map<String, String> form) throws Exception {
		try {
			backend.find("users", "user_id", form.get("user_id"));
		} catch (Backend.Refusal r) {
			throw new Backend.Refusal("请先登录");
		}
	}

	private static boolean remove(JSONArray bindings, String userId, String channel) throws Exception {
		for (int i = 0; i < bindings.length(); i++) {
			JSONObject b = bindings.getJSONObject(i);
			if (b.getString("user_id").equals(userId) && b.getString("channel").equals(channel)) {
				bindings.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Compares dotted version names part by part as numbers: "2.10" is newer than "2.9". */
	private static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
