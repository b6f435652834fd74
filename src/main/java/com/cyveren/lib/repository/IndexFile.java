package com.cyveren.lib.repository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ".index" file of a Repository, holding {"entries":[...]} with the keys of its entries.
 */
public class IndexFile extends EntryFile {

	public IndexFile(String path) {
		super(path);
	}

	/**
	 * Removes every occurrence of key from the stored entries and writes the index back. A missing
	 * or unreadable index is left as it is.
	 */
	public void delete(String key) {
		byte[] data = get();
		if (data == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(new String(data, 0, data.length, "utf-8"));
			// An index without an "entries" array throws here, and the file stays as it was.
			JSONArray entries = json.getJSONArray("entries");
			JSONArray kept = new JSONArray();
			for (int i = 0; i < entries.length(); i++) {
				String entry = entries.getString(i);
				if (!entry.equals(key)) {
					// Kept keys stay in their stored order.
					kept.put(entry);
				}
			}
			json.put("entries", kept);
			// put only prints a failed write, so the caller never learns of it.
			put(json.toString().getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
