package com.cyveren.stubapi;

import org.json.JSONObject;

/**
 * Endpoints of the backend stand-in for settings: feedback and version checks.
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
