/*
 * Offers static init, resume and pause hooks for contexts and support fragments, but every body is
 * empty, so each call returns without doing anything.
 */
package com.cyveren.common;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaiduStaticsHelper {
	public static void init(Context context){
        
    }
	
	public static void onResume(Fragment fragment) {
	}
	
	public static void onPause(Fragment fragment) {
	}
	
	public static void onResume(Context context) {
	}
	
	public static void onPause(Context context) {
	}
}
