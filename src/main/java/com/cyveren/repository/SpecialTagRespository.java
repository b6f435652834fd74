/*
 * Keeps a points-ranked set of special tags in an on-disk store, one entry per tag name, plus the
 * time of the last accepted update in shared preferences. set replaces the tags only when its date
 * is newer than that time, by zeroing every stored tag and re-adding the new ones, while addTag
 * adds points to one tag. Tags with zero or fewer points stay on disk but are left out of ranking,
 * and getSpecials returns the highest-scoring ones. When a saved tag lacks image_url, its image
 * and background are fetched from the server and merged into the stored entry.
 */
package com.cyveren.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecommBean;
import com.cyveren.webapi.bean.Bean;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SpecialTagRespository {
    private static SpecialTagRespository instance;

    /**
     * Milliseconds of the newest accepted update; starts at 0 unless a saved time exists, so the
     * first parsable set applies.
     */
    private long updateTime;
    private int max = 7;

    private String PATH = "";

    private Repository repository;

    private ArrayList<RecommBean.SpecialTag> specials = new ArrayList<RecommBean.SpecialTag>();

    private SpecialTagRespository(Context context){
        updateTime = 0L;
        buildPath(context);
        repository = new Repository(PATH);
        // set saves this as a decimal string of milliseconds.
        String timeString = SharePersistent.getInstance().getPerference(App.app, "special_tag_update_time");
        if(!Tools.isEmptyString(timeString)){
            updateTime = Long.valueOf(timeString);
        }

    }

    /**
     * Reads and ranks every stored tag on each call; with 9 positive tags it returns a new list of
     * the top 7, otherwise the ranked list itself.
     */
    public ArrayList<RecommBean.SpecialTag> getSpecials(){
        specials = getAll();
        if(specials.size() >max){
            ArrayList<RecommBean.SpecialTag> datas = new ArrayList<RecommBean.SpecialTag>();
            datas.addAll(specials.subList(0, max));
            return datas;
        }

        return specials;
    }

    /**
     * The date is parsed as yyyy-MM-dd HH:mm:ss in the default locale and time zone. A date no
     * newer than updateTime leaves tags untouched; an unparsable one resets them anyway and takes
     * the current time. The time is persisted on every call.
     */
    public void set(String date, ArrayList<RecommBean.SpecialTag> tags){
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date destDate = df.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(destDate);
            long c  = calendar.getTimeInMillis();
            if(updateTime < c){
                updateTime = c;
                reset(tags);
            }
        } catch (ParseException e) {
            updateTime = System.currentTimeMillis();
            reset(tags);
            Logger.w(e);
        }
        SharePersistent.getInstance().savePerference(App.app, "special_tag_update_time", ""+updateTime);
    }

    /**
     * Adds point to the tag's existing total or creates the tag; saveTag drops non-positive points
     * and names resolving outside the store.
     */
    public void addTag(String tagName, float point){
        RecommBean.SpecialTag specialTag = new RecommBean.SpecialTag();
        specialTag.name = tagName;
        specialTag.points = point;
        saveTag(specialTag);
    }

    public static SpecialTagRespository getInstance(Context context){
        if(instance == null){
            instance = new SpecialTagRespository(context);
        }
        return instance;
    }

    private void buildPath(Context context) {
        if (Tools.isEmptyString(PATH)) {

            PATH = Environment.getExternalStorageDirectory()
                    + "/cyveren/" + context.getPackageName()
                    + "/broadcast/specialtags/";
        }
    }

    /**
     * Old tags are zeroed rather than deleted, so a re-added tag starts from 0 plus its new points
     * and keeps its stored image_url. Duplicate names in the list are summed.
     */
    private void reset(ArrayList<RecommBean.SpecialTag> specials){

        clearAll();
        for (int i = specials.size() - 1; i >= 0; i--) {
            RecommBean.SpecialTag recommSpecial = specials.get(i);
            saveTag(recommSpecial);
        }
    }



    /**
     * For an existing name the stored copy gets the summed points and is written back, keeping its
     * image and background and dropping the incoming tag's other fields; the info request follows
     * only if the written tag lacks image_url.
     */
    private void saveTag(RecommBean.SpecialTag recommSpecial){
        if (recommSpecial.points <= 0)
            return;
        if (!isWithinPath(recommSpecial.name))
            return;
        RecommBean.SpecialTag storedTag = getTag(recommSpecial.name);
        if(storedTag != null){
            storedTag.points = storedTag.points  + recommSpecial.points;
            recommSpecial = storedTag;
        }
        repository.addEntry(recommSpecial.name, recommSpecial);
        if(Tools.isEmptyString(recommSpecial.image_url)){
            requestInfo(recommSpecial.name);
        }
    }

    /**
     * The tag is re-read when the answer arrives, so points added meanwhile survive and only
     * background and image_url change; a tag no longer readable is skipped, and failures are
     * ignored.
     */
    public void requestInfo(final String name){
        Protocol protocol = WebAPI.getIngreInfo(App.app, name);
        protocol.startTrans(new Protocol.OnJsonProtocolResult(RecommBean.SpecialTag.class) {
            @Override
            public void onResult(Bean o) {
                RecommBean.SpecialTag storedTag;
                RecommBean.SpecialTag resultTag = (RecommBean.SpecialTag)o;
                storedTag = getTag(name);
                if(storedTag != null){
                    storedTag.background = resultTag.background;
                    storedTag.image_url = resultTag.image_url;
                    repository.addEntry(storedTag.name, storedTag);
                }
            }

            @Override
            public void onException(Exception arg0) {

            }
        });
    }

    /**
     * Compares canonical paths and requires the tag file to lie strictly inside PATH: "a" passes,
     * while "../x", the empty name (resolving to PATH itself), null and an IOException fail.
     */
    private boolean isWithinPath(String key){
        if(key == null){
            return false;
        }
        try {
            String base = new File(PATH).getCanonicalPath();
            String target = new File(PATH, key).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            Logger.w(e);
            return false;
        }
    }

    /**
     * Returns null for names outside the store or entries that fail to read or cast.
     */
    private RecommBean.SpecialTag getTag(String key){
        RecommBean.SpecialTag tag = null;
        if(!isWithinPath(key)){
            return tag;
        }
        try{
            tag = (RecommBean.SpecialTag)repository.getEntry(key);
        }catch (Exception e){

        }
        return tag;
    }

    /**
     * Insertion sort by descending points: each tag goes before the first held tag with fewer
     * points, else at the end, so [5,3] plus 4 gives [5,4,3] and ties keep key order. Unreadable
     * entries are logged and skipped.
     */
    private ArrayList<RecommBean.SpecialTag> getAll(){
        ArrayList<RecommBean.SpecialTag> specials = new ArrayList<RecommBean.SpecialTag>();
        ArrayList<String> keys = repository.keys();
        for(int i=0;i<keys.size();i++){
            try {
                RecommBean.SpecialTag tag = (RecommBean.SpecialTag)repository.getEntry(keys.get(i));
                if(tag.points <= 0){
                    continue;
                }
                for(int j=0;j<specials.size();j++){
                    if(specials.get(j).points < tag.points){
                        specials.add(j,tag);
                        break;
                    }
                }
                if(!specials.contains(tag)){
                    specials.add(tag);
                }
            }catch (Exception e){
                Logger.w(e);
            }

        }
        return specials;

    }

    /**
     * Entries stay on disk with 0 points, so getAll hides them and saveTag can reuse their stored
     * fields.
     */
    private void clearAll(){
        ArrayList<String> keys = repository.keys();
        for(int i=0;i<keys.size();i++){
            try {
                RecommBean.SpecialTag tag = (RecommBean.SpecialTag)repository.getEntry(keys.get(i));
                tag.points = 0.0;
                repository.addEntry(tag.name,tag);
            }catch (Exception e){
                Logger.w(e);
            }
        }
    }


}
