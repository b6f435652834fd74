/*
 * Turns an ad response into one splash ad and five carousel lists, dropping any ad whose expiry
 * date has passed. AdBean adds date-window checks and a per-day counter of how many times an ad
 * has been shown.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsBean extends Bean {

    private static final long serialVersionUID = 8980069753124603423L;

    public AdBean splash;

    public ArrayList<AdBean> carousel_home = new ArrayList<AdBean>();
    public ArrayList<AdBean> carousel_list = new ArrayList<AdBean>();
    public ArrayList<AdBean> carousel_detail = new ArrayList<AdBean>();
    public ArrayList<AdBean> carousel_cate = new ArrayList<AdBean>();
    public ArrayList<AdBean> carousel_dishes = new ArrayList<AdBean>();

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONObject result = jsonObject.getJSONObject("result");

        // Splash parsing has its own catch, so a bad splash entry is only logged and leaves splash
        // null. Errors in the carousel arrays still propagate to the caller.
        try {
            if (result.has("splash")) {
                JSONArray ads = result.getJSONArray("splash");
                // Only the first element is used; an empty array throws here and is caught below.
                splash = (AdBean) ReflectionFactory.create(
                        ads.getJSONObject(0), AdBean.class);
                if (splash.isExpire())
                    splash = null;
            }
        } catch (Exception e) {
            Logger.w(e);
        }

        // Each carousel key is optional and keeps the server's order. Ads not yet in effect are
        // still added, since only expiry is checked.
        if (result.has("carousel_home")) {
            JSONArray carousel_home = result.getJSONArray("carousel_home");
            for (int i = 0; i < carousel_home.length(); i++) {
                JSONObject o = carousel_home.getJSONObject(i);
                AdBean ad = (AdBean) ReflectionFactory.create(o, AdBean.class);
                if (!ad.isExpire())
                    this.carousel_home.add(ad);
            }
        }

        if (result.has("carousel_list")) {
            JSONArray carousel_list = result.getJSONArray("carousel_list");
            for (int i = 0; i < carousel_list.length(); i++) {
                JSONObject o = carousel_list.getJSONObject(i);
                AdBean ad = (AdBean) ReflectionFactory.create(o, AdBean.class);
                if (!ad.isExpire())
                    this.carousel_list.add(ad);
            }
        }

        if (result.has("carousel_detail")) {
            JSONArray carousel_detail = result.getJSONArray("carousel_detail");
            for (int i = 0; i < carousel_detail.length(); i++) {
                JSONObject o = carousel_detail.getJSONObject(i);
                AdBean ad = (AdBean) ReflectionFactory.create(o, AdBean.class);
                if (!ad.isExpire())
                    this.carousel_detail.add(ad);
            }
        }
        if (result.has("carousel_cate")) {
            JSONArray carousel_cate = result.getJSONArray("carousel_cate");
            for (int i = 0; i < carousel_cate.length(); i++) {
                JSONObject o = carousel_cate.getJSONObject(i);
                AdBean ad = (AdBean) ReflectionFactory.create(o, AdBean.class);
                if (!ad.isExpire())
                    this.carousel_cate.add(ad);
            }
        }

        if (result.has("carousel_dishes")) {
            JSONArray carousel_dishes = result.getJSONArray("carousel_dishes");
            for (int i = 0; i < carousel_dishes.length(); i++) {
                JSONObject o = carousel_dishes.getJSONObject(i);
                AdBean ad = (AdBean) ReflectionFactory.create(o, AdBean.class);
                if (!ad.isExpire())
                    this.carousel_dishes.add(ad);
            }
        }
    }

    public static class AdBean extends Bean {

        private static final long serialVersionUID = -4368173148637651790L;

        public int id;
        public String title;
        public String des;
        /**
         * 跳转命令
         */
        public String jump_url;
        /**
         * 最大显示次数
         */
        public int max_exp;

        public long duration;

        /**
         * 当天展示过的次数
         */
        public int d_exp = 0;

        public String image_url;

        public String thumb_url;

        public String effect_date;

        public String expire_date;

        /**
         * Day of the last recorded showing, in "yyyy-MM-dd" form, as written by showTimes.
         */
        public String showDate;

        @Override
        protected void onParseJson(JSONObject o) throws Exception {
            super.onParseJson(o);
        }

        public boolean isExpire() {
            // No expiry date means the ad never expires. An unparsable date counts as expired, so
            // the ad is dropped.
            if (Tools.isEmptyString(expire_date))
                return false;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            Date destDate;
            try {
                destDate = sdf.parse(expire_date);
            } catch (ParseException e) {
                Logger.w(e);
                return true;
            }

            // The string is read in the device's default time zone, so the cut-off moves with the
            // device setting.
            return System.currentTimeMillis() > destDate.getTime();
        }

        /**
         * True once the effect date has passed. An empty or unparsable date counts as already in
         * effect.
         */
        public boolean isEffect() {
            if (Tools.isEmptyString(effect_date))
                return true;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            Date destDate;
            try {
                destDate = sdf.parse(effect_date);
            } catch (ParseException e) {
                Logger.w(e);
                return true;
            }

            return System.currentTimeMillis() > destDate.getTime();
        }

        public boolean isExceed() {
            // A limit of zero or less means no limit. For example, max_exp 3 with d_exp 3 is
            // exceeded, with d_exp 2 it is not.
            if (max_exp <= 0) {
                return false;
            }

            if (d_exp < max_exp) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Adds showings to today's counter and restarts the count on a new day. For example, d_exp
         * 5 from an earlier day becomes 1 after showTimes(1); on the same day it becomes 6.
         */
        public void showTimes(int showTimes) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = sdf.format(Calendar.getInstance().getTime());
            // With no recorded day, the day is set and the count is added to the existing d_exp
            // rather than reset.
            if (Tools.isEmptyString(showDate)) {
                showDate = dateString;
                d_exp += showTimes;
                return;
            }
            if (!showDate.equals(dateString)) {
                showDate = dateString;
                d_exp = showTimes;
            } else {
                d_exp += showTimes;
            }

        }
    }

}
