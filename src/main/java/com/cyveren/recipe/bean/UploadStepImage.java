/*
 * Copies "result.image_url" from a response into image. The parse override only delegates to Bean.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UploadStepImage extends Bean {

	private static final long serialVersionUID = -5369585748114583361L;

	public String image;

	@Override
	public void parse(String result) throws Exception {
		super.parse(result);
	}

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// A missing "result" or "image_url" makes the getters throw, failing the parse.
		image = result.getJSONObject("result").getString("image_url");
	}
}
