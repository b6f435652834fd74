/*
 * Copies the "user_cover" string from a response's "result" object into user_cover. A missing key
 * makes getString throw, failing the parse.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UploadUserCoverBean extends Bean {


	private static final long serialVersionUID = -1348910189141482508L;
	
	public String user_cover;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		user_cover = result.getJSONObject("result").getString("user_cover");
	}
}
