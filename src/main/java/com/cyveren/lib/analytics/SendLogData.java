/*
 * Uploads pending analytics entries on a background thread. The thread takes the entries from
 * Analytics.onUpload and wraps them with device and channel identifiers into one JSON body. It
 * posts that body through the Protocol that CyverenWebAPI.getAnalytics returns. The working flag
 * makes start return early while an upload is pending, and each outcome shown here clears it
 * again. Local entries are deleted after a successful response, and also when building the JSON
 * fails or memory runs out.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendLogData {

	private boolean working;

	private static SendLogData instance;

	private SendLogData() {
	}

	/**
	 * Creates the single instance on first call, so every caller shares one working flag.
	 */
	public static SendLogData getInstance() {
		if (instance == null)
			instance = new SendLogData();

		return instance;
	}

	public void start(final Context context) {

		// The flag is set here on the caller's thread and cleared later on the upload thread or in
		// the protocol callbacks.
		if (working)
			return;

		working = true;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				JSONArray array = Analytics.onUpload(context);
				// If there is nothing to send, no request is made and the flag is simply cleared.
				if (array.length() == 0) {
					working = false;
				} else {
					try {
						JSONObject object = new JSONObject();
						object.put("client", CyverenWebAPI.CLIENT_ID);
						object.put("imei", CyverenWebAPI.imei);
						object.put("mac", CyverenWebAPI.mac);
						object.put("channel", CyverenWebAPI.CHANNEL);
						object.put("device", CyverenWebAPI.MODULE);
						object.put("sdk", CyverenWebAPI.SDK);
						object.put("log", array);
						String postString = object.toString();
						Protocol protocol = CyverenWebAPI.getAnalytics(context,
								postString);
						// The response is parsed as a SimpleBean, and only a successful result
						// deletes the uploaded entries.
						protocol
								.startTrans(new Protocol.OnJsonProtocolResult(
										SimpleBean.class) {

									@Override
									public void onResult(Bean b) {
										Analytics.onDelete(context);
										working = false;
									}

									@Override
									public void onException(Exception ex) {
										Logger.w(ex);
										working = false;
									}
								});
					} catch (JSONException ex) {
						Logger.w(ex);
						working = false;
						Analytics.onDelete(context);
					} catch (Exception ex) {
						Logger.w(ex);
						working = false;
					} catch (OutOfMemoryError ex) {// 避免过多的数据，内存溢出
						Logger.w(ex);
						working = false;
						Analytics.onDelete(context);
					}
				}
			}
		});

		thread.start();
	}

}
