/*
 * Keeps the string result.sign; parsing throws if result or sign is missing.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserBindEmailBean extends Bean {

	private static final long serialVersionUID = 3963213556934726346L;

	public String sign;

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject json = jsonObject.getJSONObject("result");
		sign = json.getString("sign");
	}
}
