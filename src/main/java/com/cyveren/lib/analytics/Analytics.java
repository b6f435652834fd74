/*
 * Collects usage events and HTTP timing records, stores them on external storage grouped by event
 * type, and returns them as a JSON array for upload. onResume records the resume time and fixes
 * the storage root. It then moves pending HTTP timing records into storage and starts a send when
 * no send trigger is stored or the last one is at least 15 minutes old. The pause methods turn the
 * time since the matching resume into a page-stay event. Every event goes through save, and
 * onUpload and onDelete walk the same stores.
 */
package com.cyveren.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.cyveren.lib.net.HttpSpeedMonitor;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.CyverenWebAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Analytics {

    public final static int TYPE_AD = 1;

    public final static int TYPE_APP_START = 4;

    public final static int TYPE_FOCUS_IMAGE = 5;
    public final static int TYPE_HOT_DISHES_ENTRY = 6;
    public final static int TYPE_RECOMMEND_ENTRY = 7;
    public final static int TYPE_HOT_INGREDIENTS_ENTRY = 8;

    // search
    public final static int TYPE_HOT_KEYWORDS = 9;
    public final static int TYPE_RECIPE_CATALOG_ENTRY = 10;

    public final static int TYPE_PAGE_DETENTION_TIME = 24;

    public final static int TYPE_HOT_DISHES_CLICK = 12;
    public final static int TYPE_RECOMMEND_CLICK = 13;
    public final static int TYPE_RECOMMEND_SHAKE = 14;

    public final static int TYPE_RECIPE_BACK = 15;
    public final static int TYPE_RECIPE_CLICK = 16;
    public final static int TYPE_RECIPE_COMMENT = 17;
    public final static int TYPE_COMMENTS_ADD = 18;
    public final static int TYPE_DISHLIST_CLICK = 19;
    public final static int TYPE_DISHLIST_BACK = 20;
    public final static int TYPE_RECIPE_STEP_REMAIN_TIME = 21;

    public final static int TYPE_BIND_APP_INSTALL = 22;

    public final static int TYPE_YOUDAO_OPEN = 23;

    public final static int TYPE_HOME_SEARCH = 25;

    public final static int TYPE_HOME_TABBAR = 26;

    public final static int TYPE_RECIPE_LIST_SOURCE = 27; // 列表菜谱来源统计

    public final static int TYPE_RECIPE_DETAIL_SOURCE = 28; // 菜谱详情来源

    public final static int TYPE_RECIPE_STEP_MODEL_CLICK = 29; // 菜谱步骤模式点击统计

    public final static int TYPE_CREATE_DISH_SOURCE = 30;

    public final static int TYPE_JSON_HTTP_MONITOR = 31;

    public final static int TYPE_IMAGE_HTTP_MONITOR = 32;

    /**
     * These are the types that onUpload reads and onDelete clears through per-type stores. TYPE_AD
     * is not among them: ad events are read and cleared through the ad store, whose directory
     * string matches the one a per-type store for type 1 would build.
     */
    private final static int[] TYPE = {TYPE_APP_START, TYPE_FOCUS_IMAGE, TYPE_HOT_DISHES_ENTRY, TYPE_HOT_INGREDIENTS_ENTRY,
            TYPE_RECOMMEND_ENTRY, TYPE_HOT_KEYWORDS, TYPE_RECIPE_CATALOG_ENTRY, TYPE_PAGE_DETENTION_TIME, TYPE_HOT_DISHES_CLICK,
            TYPE_RECOMMEND_CLICK, TYPE_RECOMMEND_SHAKE, TYPE_RECIPE_BACK, TYPE_RECIPE_CLICK, TYPE_RECIPE_COMMENT, TYPE_COMMENTS_ADD, TYPE_DISHLIST_CLICK,
            TYPE_DISHLIST_BACK, TYPE_RECIPE_STEP_REMAIN_TIME, TYPE_BIND_APP_INSTALL, TYPE_YOUDAO_OPEN,TYPE_HOME_SEARCH, TYPE_HOME_TABBAR, TYPE_RECIPE_LIST_SOURCE, TYPE_RECIPE_DETAIL_SOURCE,TYPE_RECIPE_STEP_MODEL_CLICK,TYPE_CREATE_DISH_SOURCE,
            TYPE_JSON_HTTP_MONITOR,TYPE_IMAGE_HTTP_MONITOR};



    /**
     * One value is shared by all activities and one by all fragments, so only the latest resume
     * counts, and each pause measures from it.
     */
    private static long activityResumeTime;
    private static long fragmentResumeTime;

    private static final String TIME_STAMP_KEY = "analytics_send_time_stamp";
    /**
     * 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final int PAST_TIME = 15 * 60 * 1000;

    /**
     * This is set only in onResume, so ad events saved, read or deleted before the first onResume
     * use a path that begins with the text "null".
     */
    private static String ANALYTICS_PATH;

    public static void onResume(Activity act) {
        activityResumeTime = System.currentTimeMillis();
        if (Tools.isEmptyString(ANALYTICS_PATH)) {
            ANALYTICS_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + act.getPackageName()
                    + "/ANALYTICS/";
        }
        // The stored value is the time of the last send trigger, written below. A missing or
        // unparsable value leaves lastTime at 0, which forces a send.
        String lastPauseTime = SharePersistent.getInstance().getPerference(act, TIME_STAMP_KEY);
        long lastTime = 0;
        long now = System.currentTimeMillis();
        try {
            if (!Tools.isEmptyString(lastPauseTime)) {
                lastTime = Long.parseLong(lastPauseTime);
            }
        } catch (Exception e) {
        }
        Logger.e("now - lastTime : " + (now - lastTime));
        // HTTP timing records are moved into storage on every resume, whether or not a send
        // follows.
        recordHttpRecords(act.getApplicationContext());
        // Example: a last trigger at 1,000,000 ms and now at 1,900,000 ms give a gap of 900000,
        // equal to PAST_TIME, so the timestamp is rewritten and a send starts. At 1,899,999 ms
        // nothing is sent.
        if (lastTime == 0 || (now - lastTime >= PAST_TIME)) {
            SharePersistent.getInstance().savePerference(act, TIME_STAMP_KEY, String.valueOf(now));
            sendLog(act.getApplicationContext());
        }
    }

    private static void sendLog(Context context) {
        SendLogData.getInstance().start(context);
    }

    public static void onPause(Activity act) {
        // Example: resumed at 10,000 ms and paused at 73,500 ms gives 63,500 ms, which integer
        // division turns into 63 seconds as data1. item_id is the hash of the activity's simple
        // class name, and the name itself goes in data4.
        long pastTime = (System.currentTimeMillis() - activityResumeTime);
        onEvent(act, TYPE_PAGE_DETENTION_TIME, act.getClass().getSimpleName().hashCode(),
                (int) (pastTime / 1000), 0, 0, act.getClass().getSimpleName());
    }

    public static void onFragmentResume(Context context, Fragment fragment) {
        fragmentResumeTime = System.currentTimeMillis();
    }

    public static void onFragmentPause(Context context, Fragment fragment) {
        long pastTime = (System.currentTimeMillis() - fragmentResumeTime);
        // The page name and item_id come from the context's class, and the time runs from the
        // latest onFragmentResume.
        onEvent(context, TYPE_PAGE_DETENTION_TIME, context.getClass().getSimpleName().hashCode(),
                (int) (pastTime / 1000), 0, 0, context.getClass().getSimpleName());
    }

    private static String getTime() {
        // A new formatter is built on each call, using the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    private static void recordHttpRecords(Context context) {
        // The loop walks a copy, so removing each record from the shared list inside the loop does
        // not disturb the iteration.
        ArrayList<HttpSpeedMonitor> speedMonitors = new ArrayList<HttpSpeedMonitor>();
        speedMonitors.addAll(HttpSpeedMonitor.speedMonitors);

        for (HttpSpeedMonitor m : speedMonitors) {
            try {
                AnalyticsBean analyticsBean = new AnalyticsBean();
                analyticsBean.ver = CyverenWebAPI.versionName;
                JSONObject jsonObj = new JSONObject();
                // Example: start 1000, connected 1200, received 1500 and parsed 1600 give c_t 200,
                // r_t 300 and f_t 100.
                jsonObj.put("c_t", m.connectedTime - m.startTime);
                jsonObj.put("r_t", m.receivedTime - m.connectedTime);
                jsonObj.put("f_t", m.handleJSONTime - m.receivedTime);
                jsonObj.put("err", m.exception);
                jsonObj.put("ok", m.success);
                jsonObj.put("n_t", m.netType);
                jsonObj.put("url", m.url);
                // URLs on the two listed API hosts count as JSON requests; any other URL counts as
                // an image request.
                if (m.url.contains("api.cyveren.net") || m.url.contains("api.devdouguo.net")) {
                    analyticsBean.type = TYPE_JSON_HTTP_MONITOR;
                } else {
                    analyticsBean.type = TYPE_IMAGE_HTTP_MONITOR;
                }
                // An item_id of 0 makes the per-type store keep each record as its own time-keyed
                // entry instead of merging it.
                analyticsBean.item_id = 0;
                analyticsBean.time = getTime();
                analyticsBean.data1 = 0;
                analyticsBean.data2 = 0;
                analyticsBean.data3 = 0;
                analyticsBean.data4 = jsonObj.toString();
                Logger.e(analyticsBean.data4);
                save(context, analyticsBean);
                // A record is removed from the shared list whether saving succeeded or threw, so a
                // failing record is not retried.
                synchronized (HttpSpeedMonitor.speedMonitors) {
                    HttpSpeedMonitor.speedMonitors.remove(m);
                }
            } catch (Exception e) {
                Logger.w(e);
                synchronized (HttpSpeedMonitor.speedMonitors) {
                    HttpSpeedMonitor.speedMonitors.remove(m);
                }

            }
        }
        speedMonitors.clear();

    }

    public static void onEvent(Context context, int type, int item_id, int data1, int data2, int data3, String data4) {
        try {
            AnalyticsBean analyticsBean = new AnalyticsBean();
            analyticsBean.type = type;
            analyticsBean.item_id = item_id;
            analyticsBean.time = getTime();
            analyticsBean.data1 = data1;
            analyticsBean.data2 = data2;
            analyticsBean.data3 = data3;
            analyticsBean.data4 = data4;
            analyticsBean.ver = CyverenWebAPI.versionName;
            save(context, analyticsBean);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Beans are gathered from the ad store first, then for each type in TYPE order. Null beans and
     * beans whose toJSON gives null are skipped.
     */
    public static JSONArray onUpload(Context context) {
        ArrayList<AnalyticsBean> all = new ArrayList<AnalyticsBean>();
        all.addAll(getAdStat(context));
        for (int i = 0; i < TYPE.length; i++) {
            AddupAnalyticsRepository r = new AddupAnalyticsRepository(context, TYPE[i]);
            all.addAll(r.getBeans(context));
        }
        JSONArray array = new JSONArray();
        for (AnalyticsBean b : all) {
            if (b != null) {
                JSONObject jsonObject = b.toJSON();
                if (jsonObject != null) {
                    array.put(jsonObject);
                }
            }
        }
        return array;
    }

    /**
     * Clears the same stores that onUpload reads.
     */
    public static void onDelete(Context context) {
        String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/1/";
        AdAnalyticsRepository r = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
        r.removeAll();
        for (int i = 0; i < TYPE.length; i++) {
            AddupAnalyticsRepository r2 = new AddupAnalyticsRepository(context, TYPE[i]);
            r2.removeAll();
        }
    }

    private static void save(Context context, AnalyticsBean analyticsBean) {
        // An ad event goes to ANALYTICS_PATH/1/ and is merged by key whatever its item_id.
        if (analyticsBean.type == TYPE_AD) {
            saveAdStat(context, analyticsBean);
        } else {
            // Each call builds a new store object for the bean's type, so the directory is derived
            // from the type number.
            AddupAnalyticsRepository r = new AddupAnalyticsRepository(context, analyticsBean.type);
            r.save(analyticsBean);
        }
    }

    private static void saveAdStat(Context context, AnalyticsBean analyticsBean) {
        String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/1/";
        AdAnalyticsRepository r = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
        r.save(analyticsBean);
    }

    private static ArrayList<AnalyticsBean> getAdStat(Context context) {
        String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/1/";
        AdAnalyticsRepository r = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
        return r.getBeans(context);
    }
}
