/*
 * Collects the strings of result.shicai, in order, into the suggests list; result and shicai must
 * both be present or parsing throws.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IngredientsSuggestBean extends Bean {

	private static final long serialVersionUID = 1525275085466321645L;

	public ArrayList<String> suggests = new ArrayList<String>();

	@Override
	protected void onParseJson(JSONObject json) throws Exception {
		JSONObject jsonObject = json.getJSONObject("result");
		JSONArray ja = jsonObject.getJSONArray("shicai");
		for (int i = 0; i < ja.length(); i++) {

			// Duplicates are kept as given.
			suggests.add(ja.getString(i));

		}
	}

}
