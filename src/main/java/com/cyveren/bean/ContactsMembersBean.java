/*
 * Parses "result.users". Each entry's "user" object fills a new ContactBean by reflection, and the
 * entry's own "relationship" integer is copied onto it.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsMembersBean extends Bean {

    private static final long serialVersionUID = -424322791449064753L;

    public ArrayList<ContactBean> users = new ArrayList<ContactBean>();

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {

        JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray(
                "users");
        for (int i = 0; i < jsonArray.length(); i++) {
            ContactBean bean = new ContactBean();
            ReflectionFactory.fillProperty(jsonArray.getJSONObject(i)
                    .getJSONObject("user"), bean);
            // The relationship is read from the array entry, beside "user" rather than inside it,
            // and is required.
            bean.relationship = jsonArray.getJSONObject(i).getInt(
                    "relationship");
            users.add(bean);
        }

    }

}
