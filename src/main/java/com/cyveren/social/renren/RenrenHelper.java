/*
 * Reads the Renren key, numeric id and secret from the application's manifest meta-data into
 * public static fields. RenrenOAuthObject reads these fields when it is built and when it signs
 * requests, so setConfig must run first.
 */
package com.cyveren.social.renren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyveren.lib.util.Logger;

public class RenrenHelper {
	public static String API_KEY = "";
	public static String API_ID = "";
	public static String API_SECRET = "";

	public static void setConfig(Context context) {
		try {
			Logger.e("context : " + context.getPackageName());
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			API_KEY = bundle.getString("renren_key");
			// getInt returns 0 when "renren_id" is absent, so API_ID becomes "0" rather than null;
			// the empty-string prefix turns the int into a String.
			API_ID = "" + bundle.getInt("renren_id");
			API_SECRET = bundle.getString("renren_secret");
			Logger.e("-------- API_KEY : " + API_KEY);
			Logger.e("-------- API_ID : " + API_ID);
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NullPointerException e) {

		}
	}
}
