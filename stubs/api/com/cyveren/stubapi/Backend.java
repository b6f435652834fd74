package com.cyveren.stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's web API server, which can't be had here. A small HTTP server on the
 * loopback port that the manifest's HOST meta-data names. It keeps its state in memory, seeded from
 * seed.json beside it, and answers the endpoints the app's WebAPI and CyverenWebAPI build
 * (form-encoded POSTs) with {"state":"success","result":{...}} or {"state":"fail","result":"message"}.
 * Images under /img/ are plain solid-colour placeholders, or the files that were uploaded.
 */
public class Backend {

	/** One request as the server saw it. */
	public static class Call {
		public final String path;
		public final Map<String, String> form;

		Call(String path, Map<String, String> form) {
			this.path = path;
			this.form = form;
		}
	}

	/** A refusal the server answers with state "fail". */
	public static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;

		public Refusal(String message) {
			super(message);
		}
	}

	interface Handler {
		JSONObject handle(String[] args, Map<String, String> form) throws Exception;
	}

	static final int LATENCY_MS = 100;

	private static Backend running;
	private NoteService notes;

	public final String host;
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public JSONObject data;
	private final HttpServer server;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int serial;

	/** Starts the server on the manifest's HOST, and the note service's stand-in, or returns the one running. */
	public static synchronized Backend start() throws Exception {
		if (running == null) {
			running = new Backend(manifestValue("HOST"));
			running.notes = new NoteService(manifestValue("YUNBIJI_HOST"));
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running.notes.stop();
			running = null;
		}
	}

	static String manifestValue(String name) throws IOException {
		String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "utf-8");
		Matcher m = Pattern.compile("android:name=\"" + name + "\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
		if (!m.find()) {
			throw new IOException("The manifest names no " + name);
		}
		return m.group(1);
	}

	private Backend(String host) throws Exception {
		this.host = host;
		InputStream in = Backend.class.getResourceAsStream("/seed.json");
		data = (JSONObject) absolute(new JSONObject(new String(read(in), "utf-8")));
		in.close();
		routes();
		java.net.URI uri = java.net.URI.create(host);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", this::serve);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Seed paths such as "/img/x.png" become full URLs on this server. */
	private Object absolute(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			for (String key : keys(o)) {
				o.put(key, absolute(o.get(key)));
			}
		} else if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			for (int i = 0; i < a.length(); i++) {
				a.put(i, absolute(a.get(i)));
			}
		} else if (value instanceof String && ((String) value).startsWith("/")) {
			return host + value;
		}
		return value;
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	/** The calls made to a path (without host), oldest first. */
	public List<Call> callsTo(String path) {
		List<Call> found = new ArrayList<Call>();
		synchronized (calls) {
			for (Call c : calls) {
				if (c.path.startsWith(path)) {
					found.add(c);
				}
			}
		}
		return found;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = read(exchange.getRequestBody());
		byte[] out;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			if (path.startsWith("/img/") || files.containsKey(path)) {
				out = files.containsKey(path) ? files.get(path) : png(path.hashCode());
				type = "image/png";
			} else if (path.startsWith("/ad/") || path.startsWith("/activity/page/")) {
				// The pages the web view opens: an ad's or an activity's title and text.
				JSONObject item = webPage(path);
				type = "text/html; charset=utf-8";
				code = item == null ? 404 : 200;
				out = (item == null ? "<html><body>没有找到</body></html>" : "<html><head><title>" + item.getString("title")
						+ "</title></head><body><h1>" + item.getString("title") + "</h1><p>" + item.getString("text") + "</p></body></html>").getBytes("utf-8");
			} else {
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				String boundary = contentType != null && contentType.startsWith("multipart/form-data") ? contentType.replaceAll(".*boundary=", "") : "";
				Map<String, String> form = !boundary.isEmpty() && new String(body, "iso-8859-1").startsWith("--" + boundary)
						? multipart(body, boundary) : form(new String(body, "utf-8"), exchange.getRequestURI().getRawQuery());
				calls.add(new Call(path, form));
				// A reply takes a moment, as over a network; the app's screens assume it does.
				Thread.sleep(LATENCY_MS);
				out = answer(path, form).toString().getBytes("utf-8");
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes("utf-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The title and text of the ad (/ad/N) or activity (/activity/page/N) a page shows, or null for an id not held. */
	private synchronized JSONObject webPage(String path) throws Exception {
		String id = path.substring(path.lastIndexOf('/') + 1);
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (path.startsWith("/activity/page/")) {
			found.addAll(items(list("activities")));
		} else {
			// the ads of each place, and those the ad headlines hold
			JSONObject places = data.getJSONObject("ads");
			for (String place : keys(places)) {
				found.addAll(items(places.getJSONArray(place)));
			}
			for (JSONObject h : items(list("headlines"))) {
				if (h.getInt("type") == 1) {
					found.add(h.getJSONObject("content"));
				}
			}
		}
		for (JSONObject item : found) {
			if (item.optString("id").equals(id)) {
				// an activity's title is its name
				return with("title", item.has("title") ? item.getString("title") : item.getString("name"), "text", item.optString("des"));
			}
		}
		return null;
	}

	static Map<String, String> form(String body, String query) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String part : (body + "&" + (query == null ? "" : query)).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(part.substring(0, eq), "utf-8"), URLDecoder.decode(part.substring(eq + 1), "utf-8"));
			}
		}
		return form;
	}

	/**
	 * The fields of a multipart body. A file part is kept in files under a new /img/ path, and its
	 * field holds the file's URL on this server.
	 */
	private synchronized Map<String, String> multipart(byte[] body, String boundary) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String text = new String(body, "iso-8859-1");
		String delimiter = "--" + boundary;
		for (int at = text.indexOf(delimiter); at >= 0 && !text.startsWith("--", at + delimiter.length());) {
			int content = text.indexOf("\r\n\r\n", at) + 4;
			int end = text.indexOf("\r\n" + delimiter, content);
			String headers = text.substring(at, content);
			Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			name.find();
			byte[] value = java.util.Arrays.copyOfRange(body, content, end);
			if (file.find()) {
				String path = "/img/upload" + (files.size() + 1) + "-" + new File(file.group(1)).getName();
				files.put(path, value);
				form.put(name.group(1), host + path);
			} else {
				form.put(name.group(1), new String(value, "utf-8"));
			}
			at = end + 2;
		}
		return form;
	}

	private synchronized JSONObject answer(String path, Map<String, String> form) throws Exception {
		String key = path.replaceAll("/+$", "");
		String[] args = new String[0];
		while (!routes.containsKey(key) && key.lastIndexOf('/') > 0) {
			key = key.substring(0, key.lastIndexOf('/'));
		}
		Handler handler = routes.get(key);
		if (handler == null) {
			throw new IOException("No endpoint " + path);
		}
		String rest = path.substring(key.length()).replaceAll("^/+|/+$", "");
		if (!rest.isEmpty()) {
			args = rest.split("/");
		}
		JSONObject reply = new JSONObject();
		try {
			reply.put("result", handler.handle(args, form));
			reply.put("state", "success");
		} catch (Refusal r) {
			reply.put("result", r.getMessage());
			reply.put("state", "fail");
		}
		return reply;
	}

	// ---- data helpers ----

	JSONArray list(String name) throws Exception {
		if (!data.has(name)) {
			data.put(name, new JSONArray());
		}
		return data.getJSONArray(name);
	}

	static JSONArray page(List<JSONObject> items, String[] args, int offsetArg) {
		int offset = Integer.parseInt(args[offsetArg]);
		int limit = Integer.parseInt(args[offsetArg + 1]);
		JSONArray page = new JSONArray();
		for (int i = offset; i < items.size() && i < offset + limit; i++) {
			page.put(items.get(i));
		}
		return page;
	}

	static List<JSONObject> items(JSONArray array) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		return items;
	}

	JSONObject find(String list, String idKey, String id) throws Exception {
		for (JSONObject o : items(list(list))) {
			if (o.optString(idKey).equals(id)) {
				return o;
			}
		}
		throw new Refusal("没有找到");
	}

	/** An episode as the lists show it: without its recipes, which are fetched on their own. */
	private static JSONObject episode(JSONObject e) throws Exception {
		JSONObject copy = new JSONObject(e.toString());
		copy.remove("recipes");
		return copy;
	}

	JSONObject recipe(String id) throws Exception {
		return find("recipes", "cook_id", id);
	}

	static boolean tagged(JSONObject recipe, String tag) throws Exception {
		JSONArray tags = recipe.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			if (tags.getJSONObject(i).getString("text").equals(tag)) {
				return true;
			}
		}
		return false;
	}

	static JSONObject with(Object... pairs) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.put((String) pairs[i], pairs[i + 1]);
		}
		return o;
	}

	// ---- endpoints ----

	private void routes() {
		routes.put("/app/active", (args, form) -> with("sn", "SN" + form.get("imei") + "-" + (++serial)));
		routes.put("/app/ad", (args, form) -> data.getJSONObject("ads"));
		routes.put("/app/bindapps", (args, form) -> with("apps", list("bindapps")));
		routes.put("/app/basic", (args, form) -> {
			// No sign (a guest, or a user the app has fetched none for yet) is not stale; a sign is
			// valid while it is the one that sign-in issues the user now.
			boolean valid = form.get("sign_code") == null || form.get("sign_code").isEmpty();
			for (JSONObject u : items(list("users"))) {
				valid |= u.getString("user_id").equals(form.get("user_id")) && UserApi.sign(u).equals(form.get("sign_code"));
			}
			return with("sign", with("validate", valid), "o", 0);
		});
		routes.put("/app/broadcast", (args, form) -> with("broadcast", data.getJSONObject("broadcast")));
		routes.put("/app/sharingtext", (args, form) -> with("sharing_texts", list("sharing_texts")));
		routes.put("/app/updateduid", (args, form) -> new JSONObject());
		routes.put("/abiteofchina/episodes", (args, form) -> {
			List<JSONObject> episodes = new ArrayList<JSONObject>();
			for (JSONObject e : items(list("episodes"))) {
				episodes.add(episode(e));
			}
			JSONArray headlines = new JSONArray();
			for (JSONObject h : items(list("headlines"))) {
				// A headline's content names a recipe (types 0 and 4), a menu (2), a dish (3), an
				// activity (7), a user (8), an episode (10) or an ingredient (11, by its name); an ad (1)
				// is held in the headline, a tag or keyword (5, 6) is text.
				int type = h.getInt("type");
				String id = h.getString("content");
				Object content = type == 0 || type == 4 ? recipe(id) : type == 2 ? find("menus", "id", id)
						: type == 3 ? new DishApi(this).dish(find("dishes", "dish_id", id), form)
						: type == 7 ? find("activities", "id", id)
						: type == 8 ? new UserApi(this).profile(find("users", "user_id", id), null)
						: type == 10 ? episode(find("episodes", "id", id))
						: type == 11 ? find("catalogs", "n", id) : h.get("content");
				headlines.put(new JSONObject(h.toString()).put("content", content));
			}
			return with("episodes", page(episodes, args, 0), "top_headlines", headlines);
		});
		routes.put("/recipe/tagsearch", (args, form) -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject r : items(list("recipes"))) {
				if (tagged(r, form.get("tag"))) {
					found.add(RecipeApi.summary(this, r));
				}
			}
			return with("recipes", page(found, args, 0));
		});
		routes.put("/abiteofchina/flatcatalogs", (args, form) -> with("catalogs", page(items(list("catalogs")), args, 0)));
		routes.put("/activity/lists", (args, form) -> with("activities", page(items(list("activities")), args, 0)));
		RecipeApi.register(this);
		DishApi.register(this);
		UserApi.register(this);
		SettingApi.register(this);
		ServiceApi.register(this);
	}

	/** Adds an endpoint: a path, and the handler of the path segments after it and of the form. */
	void route(String path, Handler handler) {
		routes.put(path, handler);
	}

	// ---- placeholder images ----

	/** A 16x16 PNG of one solid colour taken from the seed value. */
	static byte[] png(int seed) throws IOException {
		int size = 16;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0, p = 0; y < size; y++) {
			raw[p++] = 0;
			for (int x = 0; x < size; x++) {
				raw[p++] = (byte) (0x60 | (seed >> 16));
				raw[p++] = (byte) (0x60 | (seed >> 8));
				raw[p++] = (byte) (0x60 | seed);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		java.io.DataOutputStream d = new java.io.DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("ascii");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
