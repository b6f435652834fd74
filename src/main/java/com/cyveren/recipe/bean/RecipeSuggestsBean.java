/*
 * Reads result.suggests as strings in response order. Both keys are required, and a missing one
 * makes onParseJson throw.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecipeSuggestsBean extends Bean {
	private static final long serialVersionUID = 2276683682634660834L;

	public ArrayList<String> suggests = new ArrayList<String>();

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONArray ja = jsonObject.getJSONObject("result").getJSONArray("suggests");
		for (int i = 0; i < ja.length(); i++) {
			suggests.add(ja.getString(i));
		}
	}

}
