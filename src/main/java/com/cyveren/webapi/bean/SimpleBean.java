package com.cyveren.webapi.bean;

import org.json.JSONObject;

/**
 * Bean for replies whose result callers do not read. Only the "state" check in Bean applies; the
 * result, which may be a plain message rather than an object, is ignored.
 */
public class SimpleBean extends Bean {

	private static final long serialVersionUID = -3361852092517437212L;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
	}
}
