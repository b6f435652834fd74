package com.cyveren.stubapi;

import static com.cyveren.stubapi.Backend.items;
import static com.cyveren.stubapi.Backend.page;
import static com.cyveren.stubapi.Backend.with;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints of the backend stand-in for push messages, recommended apps, downloads and statistics.
 * Every URL of the seed under /download/ is a package the stand-in holds and serves.
 */
final class ServiceApi {

	static void register(Backend backend) {
		backend.route("/app/push", (args, form) -> with("items", backend.list("push")));
		backend.route("/pad/exchangeAPK", (args, form) -> {
			List<JSONObject> apks = new ArrayList<JSONObject>();
			JSONArray promo = new JSONArray();
			for (JSONObject app : items(backend.list("apps"))) {
				apks.add(with("apk", app));
				if (app.optBoolean("promo")) {
					promo.put(with("apk", app));
				}
			}
			int offset = Integer.parseInt(args[0]);
			// Asking past the end of the list is refused; the first page may be empty.
			if (offset > 0 && offset >= apks.size()) {
				throw new Backend.Refusal("没有更多应用了");
			}
			// The promoted apps head the first page only.
			return with("apks", page(apks, args, 0), "promo_apks", offset == 0 ? promo : new JSONArray());
		});
		backend.route("/app/installed", (args, form) -> {
			// The latest report of each user replaces the one before.
			if (!backend.data.has("installed")) {
				backend.data.put("installed", new JSONObject());
			}
			backend.data.getJSONObject("installed").put(form.get("user_id"), new JSONArray(form.get("apps")));
			return new JSONObject();
		});
		backend.route("/app/statistics", (args, form) -> {
			JSONArray records = new JSONObject(form.get("log")).getJSONArray("log");
			for (int i = 0; i < records.length(); i++) {
				backend.list("statistics").put(records.getJSONObject(i));
			}
			return new JSONObject();
		});
		backend.route("/app/log", (args, form) -> {
			backend.list("logs").put(new JSONObject(form.get("info")));
			return new JSONObject();
		});
		try {
			hold(backend, backend.data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Holds a package for each download URL found in the value. */
	private static void hold(Backend backend, Object value) throws Exception {
		if (value instanceof JSONObject) {
			for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext();) {
				hold(backend, ((JSONObject) value).get(it.next()));
			}
		} else if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				hold(backend, ((JSONArray) value).get(i));
			}
		} else if (value instanceof String && ((String) value).startsWith(backend.host + "/download/")) {
			String path = ((String) value).substring(backend.host.length());
			backend.files.put(path, apk(path));
		}
	}

	/** A made-up package: a zip holding one text entry that names it. */
	private static byte[] apk(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("assets/package.txt"));
		zip.write(path.getBytes("utf-8"));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
