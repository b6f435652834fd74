/*
 * Reads the sign.validate flag and the optional integer "o" from result, keeping current values
 * when either is absent.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserAppBasicBean extends Bean {
	private static final long serialVersionUID = 4447014503282963711L;

	public SignValidate sign = new SignValidate();

	public class SignValidate {
		public boolean validate = true;
	}

	public int o;

	@Override
	protected void onParseJson(JSONObject jsonObject) throws Exception {
		JSONObject json = jsonObject.getJSONObject("result");
		// If sign or validate is missing or not a boolean, the exception is swallowed and validate
		// keeps its value, true on a new bean.
		try {
			sign.validate = json.getJSONObject("sign").getBoolean("validate");
		} catch (Exception e) {

		}

		// Without "o", o keeps its value, 0 on a new bean.
		if (json.has("o")) {
			o = json.getInt("o");
		}
	}
}
