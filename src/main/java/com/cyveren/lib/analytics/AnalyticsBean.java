package com.cyveren.lib.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One analytics record. It is stored serialized in a Repository until it is uploaded as JSON.
 * data1 to data3 are counters summed when records merge; data4 is free text.
 */
public class AnalyticsBean implements Serializable {

	/**
	 * Kept fixed so records serialized earlier can still be read back; changing it makes them
	 * unreadable.
	 */
	private static final long serialVersionUID = 3190742245436640378L;

	public int type;

	public int item_id;

	/**
	 * Local time as "yyyy-MM-dd HH:mm:ss".
	 */
	public String time;

	public int data1;

	public int data2;

	public int data3;

	public String data4;

	/**
	 * Client version name.
	 */
	public String ver;

	/**
	 * Returns null when the object cannot be built, so the record is left out of the upload.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject object = new JSONObject();
			object.put("type", type);
			object.put("item_id", item_id);
			object.put("time", time);
			object.put("data1", data1);
			object.put("data2", data2);
			object.put("data3", data3);
			// JSONObject.put with a null value removes the key, so a null data4, time or ver is
			// left out of the JSON.
			object.put("data4", data4);
			object.put("ver", ver);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
