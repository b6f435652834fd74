/*
 * Stores analytics beans in a Repository at a path the caller gives, merging beans that share an
 * item_id and data1, and reads them back or clears them. Each call opens a new Repository on the
 * path while holding this instance's lock.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class AdAnalyticsRepository {

    private final Object LOCK = new Object();
    private Context context;

    private String path;

    public AdAnalyticsRepository(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /**
     * Null beans are ignored, and any failure while reading or writing is logged and dropped, so
     * the caller never sees it.
     */
    public void save(AnalyticsBean analyticsBean) {
        if (analyticsBean == null)
            return;
        String key = "";
        try {
            synchronized (LOCK) {
                // Example: item_id 5 and data1 2 give key "5_2". A second bean with that key and
                // data2 3 is added to the stored data2, and data4 is replaced by the newer text.
                // The stored data1 also becomes 4, though the key stays "5_2".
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
                // An entry that fails to load or cast is logged and removed from the store, and
                // the loop goes on with the next key.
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
     * Unlike save and getBeans, this lets exceptions reach the caller.
     */
    public void removeAll() {
        synchronized (LOCK) {
            Repository repository = new Repository(path);
            repository.removeAll();
        }
    }
}
