/*
 * Fills this bean by reflection from a "broadcast" object. It accepts that object either inside
 * "result" or at the top level of the response.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class BroadcastBean extends Bean {
    private static final long serialVersionUID = -6725933155858124495L;

    public String text;
    public String remark;
    public int type;
    public String content;
    public String id;
    public String confirm;
    public String cancel;
    public boolean isConfirmed;
    public int obliged;

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONObject resultObject;
        // Falls back to the top level so both wrapped and bare response shapes parse. A missing
        // "broadcast" throws either way.
        if (jsonObject.has("result"))
            resultObject = jsonObject.getJSONObject("result");
        else
            resultObject = jsonObject;
        JSONObject broadcastOjbect = resultObject.getJSONObject("broadcast");
        ReflectionFactory.fillProperty(broadcastOjbect, this);
    }

    @Override
    public String toString() {
        // A multi-line debug summary covering only text, type, obliged, content and remark.
        return "text : " + text + " \n type : " + type + " \nobliged: "
                + obliged + "\n content : " + content + " \nremark : " + remark;
    }
}
