/*
 * Parses result.sharing_texts into SharingText items, each holding an action_id and its ActionText
 * entries. All of these keys are required, and a missing one makes onParseJson throw.
 */
package com.cyveren.recipe.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharingTexts extends Bean {

	private static final long serialVersionUID = 896570496099945018L;

	public ArrayList<SharingText> sharing_texts = new ArrayList<SharingTexts.SharingText>();

	public static class SharingText extends Bean {

		private static final long serialVersionUID = 6106321201350414847L;

		public ArrayList<ActionText> action_texts = new ArrayList<SharingTexts.ActionText>();

		public int action_id;

		@Override
		protected void onParseJson(JSONObject jsonObject) throws Exception {
			this.action_id = jsonObject.getInt("action_id");
			JSONArray ja = jsonObject.getJSONArray("action_texts");
			for (int i = 0; i < ja.length(); i++) {
				// ActionText has no onParseJson of its own, so each entry is built by
				// ReflectionFactory.create from its JSON object.
				ActionText item = (ActionText) ReflectionFactory.create(ja.getJSONObject(i), ActionText.class);
				action_texts.add(item);
			}
		}

	}

	public static class ActionText extends Bean {

		private static final long serialVersionUID = -7179724691034795568L;

		public String title;

		public String comment;

		public int channel;

		public String text;

	}

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONArray ja = jsonObject.getJSONObject("result").getJSONArray("sharing_texts");
		for (int i = 0; i < ja.length(); i++) {
			// Parsing is nested: each element goes to SharingText.onParseJson, which in turn fills
			// action_texts.
			SharingText item = new SharingText();
			item.onParseJson(ja.getJSONObject(i));
			sharing_texts.add(item);
		}
	}

}
