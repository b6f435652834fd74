/*
 * Reads the required "user_photo" string from the response's "result" object.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class EditUserInfoBean extends Bean {

    private static final long serialVersionUID = -6709101216053751952L;

    public String user_photo;

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONObject result = jsonObject.getJSONObject("result");
        user_photo = result.getString("user_photo");
    }

}
