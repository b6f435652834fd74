/*
 * Parses a list of activities from result.activities and offers an expiry check on each one.
 * ActivityBean also accepts a single-activity response by unwrapping result.activity before
 * filling its fields by reflection.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitiesBean extends Bean {
	private static final long serialVersionUID = -8409721623564144251L;

	public ArrayList<ActivityBean> activities = new ArrayList<ActivityBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray actsArray = result.getJSONObject("result").getJSONArray("activities");
		for (int i = 0; i < actsArray.length(); i++) {
			activities.add((ActivityBean) ReflectionFactory.create(actsArray.getJSONObject(i), ActivityBean.class));
		}
	}

	public static class ActivityBean extends Bean {
		private static final long serialVersionUID = 8859442687419654616L;

		public String url;
		public String name;
		public String image;
		public String type;
		public String des;
		public String icon;
		public int id;
		public int checked;
		public int type_id;

		public String end_date;
		
		public String duration;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			// When a whole response is passed in, the fields come from result.activity; otherwise
			// the object itself is taken as the activity.
			if (result.has("result")) {
				result = result.getJSONObject("result").getJSONObject("activity");
			}
			ReflectionFactory.fillProperty(result, this);
		}

		/**
		 * Expired means end_date lies in the past. An empty end_date never expires, while an
		 * unparseable one counts as expired.
		 */
		public boolean isExpire() {
			if (Tools.isEmptyString(end_date))
				return false;

			// Parsing starts at the beginning of end_date and must match this layout there, or the
			// catch below reports the activity as expired.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date destDate = null;
			try {
				destDate = dateFormat.parse(end_date);
			} catch (ParseException e) {
				Logger.w(e);
				return true;
			}

			if (System.currentTimeMillis() > destDate.getTime())
				return true;

			return false;
		}
	}
}
