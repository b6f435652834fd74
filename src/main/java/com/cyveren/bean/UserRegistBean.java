/*
 * Keeps the string result.userid; parsing throws if result or userid is missing.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserRegistBean extends Bean {
	private static final long serialVersionUID = 4447014503282963711L;
	public String userid;

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject json = jsonObject.getJSONObject("result");
		userid = json.getString("userid");
	}
}
