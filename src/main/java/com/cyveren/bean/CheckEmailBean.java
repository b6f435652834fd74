/*
 * Reads the string "email" from the response's "result" object and throws if either is missing.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class CheckEmailBean extends Bean {
    private static final long serialVersionUID = 8116504164989696072L;
    public String email;

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONObject resultObject = jsonObject.getJSONObject("result");
        email = resultObject.getString("email");
    }

}
