/*
 * Parses result.items into PushObjectBean entries, copying each element's fields onto a new bean
 * and, for type 5, replacing its object field with a PushAppBean built from the nested "object"
 * JSON. PushObjectBean also has its own parse for a single push wrapped in "result", which reads
 * object as a string for type 11. Entries keep array order.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushObjectBeans extends Bean {
	private static final long serialVersionUID = -1944431868093924538L;

	public ArrayList<PushObjectBean> pushObjects = new ArrayList<PushObjectBeans.PushObjectBean>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject object = jsonObject.getJSONObject("result");
		JSONArray arrays = object.getJSONArray("items");
		for (int i = 0; i < arrays.length(); i++) {
			JSONObject ob = arrays.getJSONObject(i);
			PushObjectBean pushObject = new PushObjectBean();
			// fillProperty runs before the type check, so type already holds the element's value
			// when it is tested below.
			ReflectionFactory.fillProperty(ob, pushObject);
			// A type 5 push carries the app it promotes in "object".
			if (pushObject.type == 5) {
				// For type 5 the element must contain an "object" JSON object, otherwise
				// getJSONObject throws and the whole list parse fails.
				pushObject.object = ReflectionFactory.create(ob.getJSONObject("object"), PushAppBean.class);
			}
			pushObjects.add(pushObject);
		}
	}



	public static class PushObjectBean extends Bean {
		private static final long serialVersionUID = 2793627595312840500L;
		public String text;
		public int type;
		public int item_id;
		public String alert;
		public int id;
		/*
		 * type 为 11 时是网页地址字符串
		 */
		public Object object;


		/**
		 * Used when one push is the whole response: fields are copied from result first, so type
		 * is known before object is read; only type 11 replaces object with the string value.
		 */
		@Override
		protected void onParseJson(JSONObject jsonObject) throws Exception {
			JSONObject object = jsonObject.getJSONObject("result");
			ReflectionFactory.fillProperty(object, this);
			if (object.has("object")) {
				if (type == 11) {
					this.object = object.getString("object");
				} else if (type == 9) {

				}
			}
		}
	}

	/**
	 * The app that a type 5 push promotes, shown by PushAppDownloadActivity.
	 */
	public static class PushAppBean extends Bean {
		private static final long serialVersionUID = 4710262345387512690L;
		public String name;
		public String icon;
		public String image;
		public String content;
		public String url;
		public String open_url;
		public int type;
	}
}
