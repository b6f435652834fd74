/*
 * Declares id and image_url, and overrides onParseJson only to call Bean's version, so parsing is
 * entirely the parent's.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UploadDishBean extends Bean {
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		super.onParseJson(result);
	}

	private static final long serialVersionUID = -4129095172198838013L;

	public int id;
	public String image_url;

}
