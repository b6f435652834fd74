/*
 * Parses "result.apps" into BindApp entries by reflection. Each entry is placed by comparing its
 * priority only with the current first element, not by a full sort.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindAppBeanList extends Bean {

    private static final long serialVersionUID = -4781028197316161015L;

    public ArrayList<BindApp> apps = new ArrayList<BindApp>();

    @Override
    protected void onParseJson(JSONObject jsonObject) throws Exception {
        JSONArray appAarray = jsonObject.getJSONObject("result").getJSONArray(
                "apps");
        for (int i = 0; i < appAarray.length(); i++) {
            BindApp bean;
            bean = (BindApp) ReflectionFactory.create(appAarray.getJSONObject(i),
                    BindApp.class);

            // A priority above the first goes to the end; any other goes to the front. So the
            // front always holds the lowest priority seen, but the rest is unsorted. For example,
            // 5, 7, 6 gives [5, 7, 6], and 5, 3, 7 gives [3, 5, 7].
            if (apps.size() == 0) {
                apps.add(bean);
            } else if (apps.get(0).priority < bean.priority) {
                apps.add(bean);
            } else {
                apps.add(0, bean);
            }
        }

    }

    public static class BindApp extends Bean {
        private static final long serialVersionUID = -2777310255230046205L;
        public String download_content;
        public String install_content;
        public String name;
        public String package_name;
        public int priority;
        public String url;
    }

}
