/*
 * Builds two app lists from "result", regular "apks" and "promo_apks". Each array entry holds its
 * app under an "apk" key, which is turned into an ApkBean by reflection. Both arrays are required,
 * so a missing one throws and stops parsing.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkBeanList extends Bean {
    private static final long serialVersionUID = -9128199829381161273L;
    public ArrayList<ApkBean> promoBeans = new ArrayList<ApkBean>();

    public ArrayList<ApkBean> beans = new ArrayList<ApkBean>();

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONArray appAarray = jsonObject.getJSONObject("result").getJSONArray(
                "apks");
        for (int i = 0; i < appAarray.length(); i++) {
            ApkBean bean;
            bean = (ApkBean) ReflectionFactory.create(
                    appAarray.getJSONObject(i).getJSONObject("apk"),
                    ApkBean.class);
            beans.add(bean);
        }

        JSONArray promoAarray = jsonObject.getJSONObject("result")
                .getJSONArray("promo_apks");
        for (int i = 0; i < promoAarray.length(); i++) {
            ApkBean bean;
            bean = (ApkBean) ReflectionFactory.create(
                    promoAarray.getJSONObject(i).getJSONObject("apk"),
                    ApkBean.class);
            promoBeans.add(bean);
        }
    }

    public static class ApkBean extends Bean {
        private static final long serialVersionUID = 738723674599901613L;

        public String icon;
        public String name;
        public String version;
        public String content;
        public String download_url;
        public String vendor;
        public String title;
        public String app_open_url;
        public int client;

        /**
         * Reads fields from a nested "result" object. Any exception is swallowed, so a missing
         * "result" leaves the fields as they were.
         */
        @Override
        protected void onParseJson(JSONObject o) throws Exception {
            try {
                ReflectionFactory.fillProperty(o.getJSONObject("result"), this);
            } catch (Exception e) {
            }

        }
    }

}
