/*
 * openApp fires an ACTION_VIEW intent for a URL string and returns true only when startActivity
 * did not throw, so an empty URL or a URL with no handling activity gives false. hasAppInstalled
 * scans the installed package list for an exact name match. The GET_UNINSTALLED_PACKAGES flag also
 * lists packages that were uninstalled but kept their data.
 */
package com.cyveren.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyveren.lib.util.Tools;

import java.util.List;

public class Tool {
	public static boolean openApp(Activity context,String openUrl){
		boolean result = false;
    	if(!Tools.isEmptyString(openUrl)){
    		try {
    			Uri uri = Uri.parse(openUrl);
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(uri);
    			context.startActivity(i);
    			result = true;
				} catch (Exception e) {
					
				}
    	}
    	return result;
	}
	
	public static boolean hasAppInstalled(Context context, String packageName){
		boolean isInstalled = false;
		if(!Tools.isEmptyString(packageName)){
			List<PackageInfo> pakageinfos =  context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for(PackageInfo packageInfo : pakageinfos){
				if(packageInfo.packageName.equals(packageName)){
					isInstalled = true;
					break;
				}
			}
		}
		return isInstalled;
	}
}
