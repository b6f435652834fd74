/*
 * Stores analytics beans of one type in their own directory under external storage, with two
 * saving rules. Beans with a positive item_id are merged by item_id and data1, and every other
 * bean is stored under the current time in milliseconds. Reading returns each readable entry and
 * drops unreadable ones, and removeAll clears the directory. All work on the store happens under
 * this instance's lock, with a new Repository opened for each call.
 */
package com.cyveren.lib.analytics;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class AddupAnalyticsRepository {

    private final Object LOCK = new Object();
    private Context context;

    private String path;

    public AddupAnalyticsRepository(Context context, int type) {
        this.context = context;
        // For example, type 9 gives ".../cyveren/<package>/ANALYTICS//9/".
        this.path = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/ANALYTICS/"
                + "/" + type + "/";
    }

    /**
     * Null beans are ignored; failures are logged and not rethrown.
     */
    public void save(AnalyticsBean analyticsBean) {
        if (analyticsBean == null)
            return;
        String key = "";
        try {
            synchronized (LOCK) {
                if (analyticsBean.item_id > 0) {
                    // Merge case: item_id 7 and data1 3 give key "7_3". A later bean with the same
                    // pair adds its data1, data2 and data3 to the stored ones and replaces data4.
                    key = analyticsBean.item_id + "_" + analyticsBean.data1;

                    Repository repository = new Repository(path);
                    Logger.e("path : " + path);
                    AnalyticsBean oldAnalyticsBean = (AnalyticsBean) repository.getEntry(key);
                    if (oldAnalyticsBean == null) {
                        repository.addEntry(key, analyticsBean);
                    } else {
                        oldAnalyticsBean.data1 += analyticsBean.data1;
                        oldAnalyticsBean.data2 += analyticsBean.data2;
                        oldAnalyticsBean.data3 += analyticsBean.data3;
                        oldAnalyticsBean.data4 = analyticsBean.data4;
                        repository.addEntry(key, oldAnalyticsBean);
                    }
                } else {
                    // An item_id of zero or below, as Analytics sets for HTTP timing records,
                    // keeps each bean as a separate entry keyed by its save time.
                    key = String.valueOf(System.currentTimeMillis());
                    Repository repository = new Repository(path);
                    Logger.e("path : " + path);
                    repository.addEntry(key, analyticsBean);
                }

            }
        } catch (Exception e) {
            Logger.w(e);
        }

    }

    public ArrayList<AnalyticsBean> getBeans(Context context) {
        ArrayList<AnalyticsBean> result = new ArrayList<AnalyticsBean>();
        try {
            synchronized (LOCK) {
                String key = "";
                Repository repository = new Repository(path);
                ArrayList<String> indexs = repository.getIndexMap();
                for (String index : indexs) {
                    try {
                        key = index;
                        AnalyticsBean analyticsBean = (AnalyticsBean) repository.getEntry(key);
                        result.add(analyticsBean);
                    } catch (Exception e) {
                        Logger.w(e);
                        try {
                            repository.remove(key);
                        } catch (Exception e1) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(e);
        }
        return result;
    }

    /**
     * Exceptions from removeAll are not caught here.
     */
    public void removeAll() {
        synchronized (LOCK) {
            Repository repository = new Repository(path);
            repository.removeAll();
        }
    }
}
