/*
 * Takes "d_url" and "des" from "result", both required; "remark" is not read here.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class CheckVersionBean extends Bean {

    private static final long serialVersionUID = 4956784218421309869L;

    public String d_url;

    public String remark;

    public String des;

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONObject result = jsonObject.getJSONObject("result");
        d_url = result.getString("d_url");
        des = result.getString("des");
    }
}
