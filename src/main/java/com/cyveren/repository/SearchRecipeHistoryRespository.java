/*
 * Persists the recipe search history as one list under a single key in an on-disk store below
 * external storage, through one lazily created instance.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class SearchRecipeHistoryRespository {
    /**
     * All history lives in this one entry, so save, delete and get each act on the whole list.
     */
    private static final String ENTRY_KEY = "search_recipe_histories";
    private static SearchRecipeHistoryRespository instance;
    private String SEARCH_HISTORY_PATH;
    private Repository repository;

    private SearchRecipeHistoryRespository(Context context) {
        buildPath(context);
        repository = new Repository(SEARCH_HISTORY_PATH);
    }

    public static SearchRecipeHistoryRespository getInstance(Context context) {
        if (instance == null) {
            instance = new SearchRecipeHistoryRespository(context);
        }
        return instance;
    }

    private void buildPath(Context context) {
        SEARCH_HISTORY_PATH = Environment.getExternalStorageDirectory()
                + "/cyveren/" + context.getPackageName()
                + "/search_recipe_histories/";
    }

    /**
     * Replaces the whole stored list, so callers pass the complete history each time.
     */
    public synchronized void saveHistories(Context context, ArrayList<String> histories){
        repository.addEntry(ENTRY_KEY, histories);
    }

    public  void deleteHistories(Context context){
        try {
            repository.remove(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Falls back to an empty list when reading or casting the stored entry throws.
     */
    public ArrayList<String> getHistories(Context context){
        ArrayList<String> bean = new ArrayList<String>();
        try {
            bean = (ArrayList<String>) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
        return bean;
    }
}
