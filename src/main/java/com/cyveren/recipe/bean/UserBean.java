package com.cyveren.recipe.bean;

import org.json.JSONObject;

/**
 * Adds nothing to com.cyveren.bean.UserBean; parsing is left entirely to that parent.
 */
@Deprecated
public class UserBean extends com.cyveren.bean.UserBean {

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		super.onParseJson(result);
	}

	private static final long serialVersionUID = 7147500101734234987L;
	
}
