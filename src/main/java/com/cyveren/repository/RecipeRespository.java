/*
 * Keeps the user's favourite recipes and the favourites they removed, each as an in-memory list
 * capped at PAGE_SIZE and as entries in one of two on-disk stores keyed by cook_id. The getters
 * fill each list from its store only while the list is empty, so later calls return the cached
 * list. Saving a favourite drops it from the deletions, and removing one moves it from favourites
 * to deletions, both on disk and in memory. sync posts every unsynced id to the server and, on
 * success, marks the sent entries synced and writes both lists back to disk. A single instance
 * holds both lists and the isSyncing flag that stops a second sync while one is in flight.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：管理收藏的菜谱，实现与服务端同步收藏状态
 */
public class RecipeRespository {

    /**
     * Caps how many favourites or deletions are loaded from disk, how many favourites can be
     * saved, and what getFavorSize reports.
     */
    public static final int PAGE_SIZE = 10;

    public interface SynRecipesListener{
        void onSuccess(); //同步成功回调
        void onFailed(); //同步失败回调
    }

    /**
     * Created by getInstance and then reused, so every caller shares the two cached lists below.
     */
    private static RecipeRespository instance;

    /**
     * 收藏菜谱存放的地址
     */
    private String RECIPE_COLLECT_PATH = "";

    /**
     * 被删除的收藏菜谱存放的地址
     */
    private String RECIPE_DELETE_PATH = "";

    /**
     * 我的收藏
     */
    private ArrayList<RecipeList.Recipe> favorRecipes = new ArrayList<RecipeList.Recipe>();

    /**
     * 我删除的收藏的菜谱
     */
    private ArrayList<RecipeList.Recipe> deleteRecipes = new ArrayList<RecipeList.Recipe>();

    /**
     * Set just before the sync request starts and cleared in both result callbacks; while it is
     * true, sync returns at once.
     */
    private boolean isSyncing = false;

    private RecipeRespository(Context context) {
        buildPath(context);
    }

    /**
     * Both fields start empty, so the one construction builds each path under external storage
     * from the package name, one for collected and one for deleted favourites.
     */
    private void buildPath(Context context) {
        if (Tools.isEmptyString(RECIPE_COLLECT_PATH)) {

            RECIPE_COLLECT_PATH = Environment
                    .getExternalStorageDirectory()
                    + "/cyveren/"
                    + context.getPackageName()
                    + "/favor/collected/temp/";
        }

        if (Tools.isEmptyString(RECIPE_DELETE_PATH)) {
            RECIPE_DELETE_PATH = Environment.getExternalStorageDirectory()
                    + "/cyveren/" + context.getPackageName()
                    + "/favor/deleted/temp/";
        }
    }

    /**
     * Only the first call's context builds the store paths; contexts passed to later calls are
     * ignored.
     */
    public static RecipeRespository getInstance(Context context) {
        if (instance == null) {
            instance = new RecipeRespository(context);
        }
        return instance;
    }

    /**
     * Store key for a recipe, so cook_id 42 becomes ".42"; favourites and deletions use the same
     * key for one recipe, which lets save and remove find it in either store.
     */
    private String getKey(int cook_id) {
        return "." + cook_id;
    }

    /**
     * An empty list triggers a fresh read of the store on each call. Loading walks the store's
     * keys in order and stops after PAGE_SIZE readable recipes, so with 12 stored keys only the
     * first 10 readable ones are loaded. An entry that fails to read or cast is logged and deleted
     * from the store, and the walk moves on to the next key.
     */
    public ArrayList<RecipeList.Recipe> getFavorRecipes() {
        if (!favorRecipes.isEmpty())
            return favorRecipes;
        Repository repositoryFavor = new Repository(RECIPE_COLLECT_PATH);
        int offset = 0;
        int index = offset;
        int num = RecipeRespository.PAGE_SIZE;
        ArrayList<String> keys = repositoryFavor.keys();
        int cnt = keys.size();
        // offset is 0, so the bound covers every key index.
        while (favorRecipes.size() < num && index < cnt + offset) {
            try {
                RecipeList.Recipe recipe = (RecipeList.Recipe) repositoryFavor
                        .getEntry(keys.get(index));
                favorRecipes.add(recipe);
            } catch (Exception e) {
                Logger.w(e);
                try {
                    repositoryFavor.remove(keys.get(index));
                } catch (Exception r) {
                    Logger.w(r);
                }
            }
            index++;
        }
        return favorRecipes;
    }

    /**
     * Matches by cook_id against the loaded favourites only, so a stored favourite beyond the
     * first PAGE_SIZE is not found.
     */
    public boolean isAlreadyFavored(RecipeList.Recipe recipe) {
        return (findIndex(getFavorRecipes(), recipe) != -1);
    }

    /**
     * Same loading rules as getFavorRecipes, applied to the deleted-favourites store.
     */
    public ArrayList<RecipeList.Recipe> getDeleteRecipes() {
        if (!deleteRecipes.isEmpty())
            return deleteRecipes;
        Repository repositoryDelete = new Repository(RECIPE_DELETE_PATH);
        int offset = 0;
        int index = offset;
        int num = RecipeRespository.PAGE_SIZE;
        ArrayList<String> keys = repositoryDelete.keys();
        int cnt = keys.size();
        while (deleteRecipes.size() < num && index < cnt + offset) {
            try {
                RecipeList.Recipe recipe = (RecipeList.Recipe) repositoryDelete
                        .getEntry(keys.get(index));
                deleteRecipes.add(recipe);
            } catch (Exception e) {
                Logger.w(e);
                try {
                    repositoryDelete.remove(keys.get(index));
                } catch (Exception r) {
                    Logger.w(r);
                }
            }
            index++;
        }
        return deleteRecipes;
    }

    /**
     * 收藏菜谱，收藏已满时返回 false
     */
    public boolean saveFavoriteRecipe(final Context context,
                                      RecipeList.Recipe recipe) {
        String recipeKey = getKey(recipe.cook_id);
        int count = RecipeRespository.PAGE_SIZE;
        try {
            // Loading first lets the duplicate and size checks see stored favourites; an entry
            // with the same cook_id is dropped so the recipe moves to the front instead of
            // appearing twice.
            int index = findIndex(getFavorRecipes(), recipe);
            if (index >= 0 && index < favorRecipes.size()) {
                favorRecipes.remove(index);
            }
            // The check runs on the in-memory list, which getFavorRecipes above has filled from
            // disk.
            if (favorRecipes.size() >= count) {
                // Reached only for a new recipe when PAGE_SIZE favourites are held; a recipe
                // already in the list was removed above, so re-saving it with 10 held goes 10 to 9
                // to 10 and succeeds.
                return false;
            }
            favorRecipes.add(0, recipe);

            // The recipe replaces any earlier copy in the favourites store, then its key leaves
            // the deleted store and list so it is no longer pending as a deletion.
            Repository repositoryCollect = new Repository(RECIPE_COLLECT_PATH);
            repositoryCollect.addEntry(recipeKey, recipe);
            Repository repositoryDelete = new Repository(RECIPE_DELETE_PATH);
            if (repositoryDelete.has(recipeKey)) {
                try {
                    repositoryDelete.remove(recipeKey);
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
            index = findIndex(deleteRecipes, recipe);
            if (index >= 0 && index < deleteRecipes.size()) {
                deleteRecipes.remove(index);
            }
            // Posts the new unsynced favourite at once; nothing is sent if a sync is already
            // running.
            sync(context);
        } catch (Exception e) {
            // Any failure after the size check is only logged, and the method still returns true.
            Logger.w(e);
        }
        return true;
    }

    /**
     * Linear search by cook_id, not by object identity; returns -1 for a null list, a null target
     * or no match.
     */
    private int findIndex(ArrayList<RecipeList.Recipe> recips,
                          RecipeList.Recipe target) {
        if (recips == null || target == null) {
            return -1;
        }
        for (int i = 0; i < recips.size(); i++) {
            if (target.cook_id == recips.get(i).cook_id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike saveFavoriteRecipe this does not call sync, so the deletion waits for the next sync.
     */
    public void removeFavorite(final Context context, RecipeList.Recipe recipe) {
        try {
            String recipeKey = getKey(recipe.cook_id);
            Repository repositoryFavor = new Repository(RECIPE_COLLECT_PATH);
            repositoryFavor.remove(recipeKey);
            int index = findIndex(favorRecipes, recipe);
            if (index >= 0 && index < favorRecipes.size()) {
                favorRecipes.remove(index);
            }
            // The removal is not synced yet, even when the same recipe object was synced as a favourite.
            recipe.hasSync = false;
            // Loads the stored deletions before appending; otherwise the appended entry would make
            // the list non-empty and getDeleteRecipes would never read the stored ones.
            getDeleteRecipes();
            Repository repositoryDelete = new Repository(RECIPE_DELETE_PATH);
            repositoryDelete.addEntry(recipeKey, recipe);
            deleteRecipes.add(recipe);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Wipes both stores and both cached lists without contacting the server.
     */
    public void removeAll() {
        Repository repositoryFavor = new Repository(RECIPE_COLLECT_PATH);
        repositoryFavor.removeAll();
        Repository repositoryDelete = new Repository(RECIPE_DELETE_PATH);
        repositoryDelete.removeAll();
        favorRecipes.clear();
        deleteRecipes.clear();
    }

    /**
     * 同步菜谱的状态
     */
    public void sync(final Context context) {
        // A call made while a request is in flight sends nothing; entries still unsynced are sent
        // by a later call.
        if (isSyncing) {
            return;
        }
        final ArrayList<Integer> collects = new ArrayList<Integer>();
        final ArrayList<Integer> deleteIds = new ArrayList<Integer>();
        // These locals are the same list objects as the fields, so the callback below marks the
        // cached recipes in place.
        final ArrayList<RecipeList.Recipe> favorRecipes = getFavorRecipes();
        final ArrayList<RecipeList.Recipe>  deleteRecipes = getDeleteRecipes();
        for (int i = 0, size = favorRecipes.size(); i < size; i++) {
            RecipeList.Recipe recipe = favorRecipes.get(i);
            // Only unsynced entries are sent; on success only the entries whose ids were sent
            // are marked synced.
            if (!recipe.hasSync) {
                try {
                    collects.add(favorRecipes.get(i).cook_id);
                } catch (Exception e) {
                }
            }
        }
        for (int i = 0, size = deleteRecipes.size(); i < size; i++) {
            RecipeList.Recipe recipe = deleteRecipes.get(i);
            if (!recipe.hasSync) {
                try {
                    deleteIds.add(deleteRecipes.get(i).cook_id);
                } catch (Exception e) {
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < collects.size(); i++) {
            sb.append(collects.get(i));
            if (i < collects.size() - 1) {
                sb.append(",");
            }
        }
        // collects
        JSONObject collectObj = new JSONObject();
        JSONArray collectArray = new JSONArray();
        for (int i = 0; i < collects.size(); i++) {
            collectArray.put(collects.get(i));
        }
        try {
            collectObj.put("collection", collectArray);
        } catch (JSONException e) {
            Logger.w(e);
        }

        // delete
        JSONObject deletesObj = new JSONObject();
        JSONArray deletesArray = new JSONArray();
        for (int i = 0; i < deleteIds.size(); i++) {
            deletesArray.put(deleteIds.get(i));
        }
        try {
            deletesObj.put("delete", deletesArray);
        } catch (JSONException e) {
            Logger.w(e);
        }

        // With nothing pending no request is made and isSyncing stays false.
        if (collectArray.length() == 0 && deletesArray.length() == 0) {
            return;
        }

        // The body is a two-element array: unsynced favourites 3 and 5 and deletion 7 give
        // [{"collection":[3,5]},{"delete":[7]}].
        JSONArray idsArray = new JSONArray();
        idsArray.put(collectObj);
        idsArray.put(deletesObj);

        String json = idsArray.toString();
        // Set only after the early returns, so a call with nothing to send never blocks later
        // syncs.
        isSyncing = true;
        Protocol protocol = WebAPI.getSyncFavorsByIMEIAndMac(context, json);
        protocol.startTrans(new Protocol.OnJsonProtocolResult(
                SimpleBean.class) {
            @Override
            public void onResult(Bean o) {
                // 同步完成，将最新的数据存起
                Repository repositoryDelete = new Repository(RECIPE_DELETE_PATH);
                // Every cached deletion is rewritten to disk, but only ids sent in this request
                // are marked synced; entries added meanwhile stay unsynced for the next sync.
                for (int i = 0; i < deleteRecipes.size(); i++) {
                    RecipeList.Recipe recipe = deleteRecipes.get(i);
                    // contains boxes cook_id to Integer, so ids match by value.
                    if (deleteIds.contains(recipe.cook_id)) {
                        recipe.hasSync = true;
                    }
                    repositoryDelete.addEntry(getKey(recipe.cook_id), recipe);
                }

                Repository repositoryFavor = new Repository(RECIPE_COLLECT_PATH);
                for (int i = 0; i < favorRecipes.size(); i++) {
                    RecipeList.Recipe recipe = favorRecipes.get(i);
                    if (collects.contains(recipe.cook_id)) {
                        recipe.hasSync = true;
                    }
                    repositoryFavor.addEntry(getKey(recipe.cook_id), recipe);
                }
                isSyncing = false;
            }

            @Override
            public void onException(Exception e) {
                // A failed request leaves every entry unsynced, so the same ids go out again on
                // the next sync.
                isSyncing = false;
                Logger.w(e);
            }
        });
    }

    /**
     * Counts stored keys rather than loaded entries, capped at PAGE_SIZE: 14 keys give 10, 4 give
     * 4.
     */
    public int getFavorSize(){
        Repository repositoryFavor = new Repository(RECIPE_COLLECT_PATH);
        return repositoryFavor.keys().size() < PAGE_SIZE ? repositoryFavor.keys().size() : PAGE_SIZE;
    }


}
