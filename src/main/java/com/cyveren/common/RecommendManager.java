/*
 * Requests a list of recommended apps from the web API, with arguments 0 and 4, and parses it as
 * an ApkBeanList. On success its beans are cached in the static downloadApks and the raw result
 * goes to the optional listener; errors go only to the listener. downloadApks stays null until the
 * first successful response.
 */
package com.cyveren.common;

import android.content.Context;

import com.cyveren.bean.ApkBeanList;
import com.cyveren.bean.ApkBeanList.ApkBean;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

public class RecommendManager {

	public static ArrayList<ApkBean> downloadApks;

	public interface AppListener {
		public void onResult(Bean ab);

		public void onException(Exception e);
	}

	public static void requestRecommendApps(final Context context, final AppListener appListener) {
		Protocol p = CyverenWebAPI.getExchangeApkBean(context, 0, 4);
		p.startTrans(new OnJsonProtocolResult(ApkBeanList.class) {

			@Override
			public void onResult(Bean o) {
				// The cast holds because the protocol callback was built with ApkBeanList.class.
				ApkBeanList list = (ApkBeanList) o;
				downloadApks = list.beans;
				if(appListener != null){
					appListener.onResult(o);
				}
				
			}
			
            @Override
            public void onException(Exception e) {
                if(appListener != null){
                    appListener.onException(e);
                }
            }

		});
	}
}
