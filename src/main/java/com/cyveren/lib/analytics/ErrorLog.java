/*
 * Sends an error report, built from a URL plus either an exception or a text, through
 * CyverenWebAPI.getAppLog. Both overloads wrap their inputs in an ErrorLogBean and send its string
 * form.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

public class ErrorLog {

	public static void upload(Context context, String url, Exception e) {
		ErrorLogBean errorLog = new ErrorLogBean(url, e);
		// The callbacks are empty, so neither a result nor a failure of the send reaches the
		// caller.
		CyverenWebAPI.getAppLog(context, errorLog.toString()).startTrans(
				new Protocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean result) {

					}

					@Override
					public void onException(Exception e) {

					}
				});
	}

	public static void upload(Context context, String url, String info) {
		ErrorLogBean errorLog = new ErrorLogBean(url, info);
		CyverenWebAPI.getAppLog(context, errorLog.toString()).startTrans(
				new Protocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean result) {

					}

					@Override
					public void onException(Exception e) {

					}
				});
	}
}
