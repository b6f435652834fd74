/*
 * Stores app settings in SharePersistent as strings, where "1" is used for a true flag. It is a
 * lazily created singleton, and the Context from the first getInstance call is kept for good. The
 * push-loop and new-version flags are loaded once in the constructor, which writes their defaults
 * when they are missing, and are then cached in fields. Every other setting is read from storage
 * on each call.
 */
package com.cyveren.common;

import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

public class SystemSetting {
	
	/**
	 * These initial values are always replaced in the constructor.
	 */
	private boolean isPushLoop = true;
	private boolean hasNewVersion = false;
	
	private Context context;
	private static SystemSetting instance = null;
	/**
	 * The context passed after the first call is ignored.
	 */
	public static SystemSetting getInstance(Context c){
		if(instance == null){
			instance = new SystemSetting(c);
		}
		return instance;
	}
	private SystemSetting(Context c){
		context = c;
		// A missing or empty value stores the default "1" and reads as true; any stored value
		// other than "1" reads as false.
		String loopPush = SharePersistent.getInstance().getPerference(context, "loop_push_exit");
		if (Tools.isEmptyString(loopPush)) {
			SharePersistent.getInstance().savePerference(context, "loop_push_exit", "1");
			isPushLoop = true;
		} else {
			isPushLoop = loopPush.equals("1");
		}
		
		// A missing value stores the default "0"; only a stored "1" counts as true.
		String isNew = SharePersistent.getInstance().getPerference(context, "has_new_version");
		if (Tools.isEmptyString(isNew)) {
			SharePersistent.getInstance().savePerference(context, "has_new_version", "0");
			hasNewVersion = false;
		} else {
			hasNewVersion = isNew.equals("1");
		}
	} 
	
	/**
	 * Returns true only while the key is absent and writes it at the same time, so later calls,
	 * including later calls in the same run, return false; callers should keep the first result.
	 */
	public boolean isFirst(){
		
		boolean first = false;
		String appString = SharePersistent.getInstance().getPerference(context, "is_first");
		if (Tools.isEmptyString(appString)) {
			SharePersistent.getInstance().savePerference(context, "is_first", "1");
			first = true;
		}
		return first;
	}

	/**
	 * Returns -1 when no size is stored; a stored value that is not an integer makes parseInt
	 * throw NumberFormatException.
	 */
	public int getTextSize(){
		
		int size = -1;
		String sizeStr = SharePersistent.getInstance().getPerference(context, "text_size");
		if (Tools.isEmptyString(sizeStr) == false) {
			size =  Integer.parseInt(sizeStr);
		}
		return size;
	}
	
	public void setTextSize(int size){
		SharePersistent.getInstance().savePerference(context, "text_size", String.valueOf(size));
	}

	/**
	 * Stays true until setSynRecipesDialog has stored a value; any stored value, not only "1",
	 * turns it off.
	 */
	public boolean showSynRecipesDialog(){
		
		boolean show = false;
		String appString = SharePersistent.getInstance().getPerference(context, "show_syn_recipes_dialog");
		if (Tools.isEmptyString(appString)) {
			show = true;
		}
		return show;
	}
	
	public void setSynRecipesDialog(){
		
		SharePersistent.getInstance().savePerference(context, "show_syn_recipes_dialog", "1");
	}
	
	/**
	 * Like the other bind getters, only an exact stored "1" counts as bound, and a missing key
	 * means false.
	 */
	public boolean isBindCollect() {
        boolean bind = false;
        String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_collect");
        if (!Tools.isEmptyString(bindString) && bindString.equals("1")) {
            bind = true;
        }
        return bind;
    }

	public void setBindCollect(boolean bind){
		SharePersistent.getInstance().savePerference(context, "setting_bind_collect", bind ? "1" : "0");
	}
	
	public boolean isBindComment() {
        boolean bind = false;
        String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_comment");
        if (!Tools.isEmptyString(bindString) && bindString.equals("1")) {
            bind = true;
        }
        return bind;
    }

	public void setBindComment(boolean bind){
		SharePersistent.getInstance().savePerference(context, "setting_bind_comment", bind ? "1" : "0");
	}
	
	public boolean isBindFollow() {
        boolean bind = false;
        String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_follow");
        if (!Tools.isEmptyString(bindString) && bindString.equals("1")) {
            bind = true;
        }
        return bind;
    }

	public void setBindFollow(boolean bind){
		SharePersistent.getInstance().savePerference(context, "setting_bind_follow", bind ? "1" : "0");
	}
	
	public boolean isBindLike() {
        boolean bind = false;
        String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_like");
        if (!Tools.isEmptyString(bindString) && bindString.equals("1")) {
            bind = true;
        }
        return bind;
    }
	
	/**
	 * Follows the same absent-means-true pattern as showSynRecipesDialog, paired with
	 * setBindNotice.
	 */
	public boolean showBindNotice() {
        boolean show = false;
        String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_notice_show");
        if (Tools.isEmptyString(bindString)) {
        	show = true;
        }
        return show;
    }
	
	public void setBindNotice(){
		SharePersistent.getInstance().savePerference(context, "setting_bind_notice_show", "1");
	}

	public void setBindLike(boolean bind){
		SharePersistent.getInstance().savePerference(context, "setting_bind_like", bind ? "1" : "0");
	}

	/**
	 * Updates the cached field and storage together so isPushLoop matches what is stored.
	 */
	public void setIsPushLoop(boolean loop){
		this.isPushLoop = loop;
		SharePersistent.getInstance().savePerference(context, "loop_push_exit", isPushLoop ? "1" : "0");
	}
	
	public boolean isPushLoop(){
		return isPushLoop;
	}
	
	public void setHasNewVersion(boolean newVer){
		this.hasNewVersion = newVer;
		SharePersistent.getInstance().savePerference(context, "has_new_version", hasNewVersion ? "1" : "0");
	}
	
	public boolean hasNewVersion(){
		return hasNewVersion;
	}
	
	/**
	 * Returns "" rather than null when nothing is stored; the setter stores msg as given.
	 */
	public String getUpdateMsg() {
        String bindString = SharePersistent.getInstance().getPerference(context, "new_version_update_msg");
        if (Tools.isEmptyString(bindString)) {
        	bindString = "";
        }
        return bindString;
    }
	
	public void setUpdateMsg(String msg){
		SharePersistent.getInstance().savePerference(context, "new_version_update_msg", msg);
	}
	
	public String getUpdateUrl() {

        String bindString = SharePersistent.getInstance().getPerference(context, "new_version_update_url");
        if (Tools.isEmptyString(bindString)) {
        	bindString = "";
        }
        return bindString;
    }
	
	public void setUpdateUrl(String url){
		SharePersistent.getInstance().savePerference(context, "new_version_update_url", url);
	}
	
	/**
	 * Stored under the remark key that getUpdateRemark reads, separate from the update url.
	 */
	public void setUpdateRemark(String url){
		SharePersistent.getInstance().savePerference(context, "new_version_remark_url", url);
	}
	
	public String getUpdateRemark() {

        String bindString = SharePersistent.getInstance().getPerference(context, "new_version_remark_url");
        if (Tools.isEmptyString(bindString)) {
        	bindString = "";
        }
        return bindString;
    }
}
