/*
 * Forwards activity resume and pause to Tencent's StatService, but only when the build channel
 * CyverenWebAPI.CHANNEL is "qqkp"; for any other channel both methods do nothing.
 */
package com.cyveren.common;

import android.content.Context;
import android.text.TextUtils;

import com.cyveren.webapi.CyverenWebAPI;
import com.tencent.stat.StatService;

public class TencentStaticsHelper {
	public static void onResume(Context context){
		if(!TextUtils.isEmpty(CyverenWebAPI.CHANNEL) && CyverenWebAPI.CHANNEL.equals("qqkp")){
			StatService.onResume(context);
		}
	}
	
	public static void onPause(Context context){
		if(!TextUtils.isEmpty(CyverenWebAPI.CHANNEL) && CyverenWebAPI.CHANNEL.equals("qqkp")){
			StatService.onPause(context);
		}
	} 
}
