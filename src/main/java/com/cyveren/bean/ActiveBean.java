/*
 * Reads the "result" object of a response into this bean. "sn" is required, so a missing key
 * throws. "broadcast" is optional and, when present, fills a new BroadcastBean by reflection.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class ActiveBean extends Bean {

    private static final long serialVersionUID = 3963213556934726346L;

    public String sn;

    public BroadcastBean broadcast;

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONObject result = jsonObject.getJSONObject("result");
        sn = result.getString("sn");
        if (result.has("broadcast")) {
            JSONObject broadcastBeanJSON = result.getJSONObject("broadcast");
            broadcast = new BroadcastBean();
            ReflectionFactory.fillProperty(broadcastBeanJSON, broadcast);
        }
    }

}
