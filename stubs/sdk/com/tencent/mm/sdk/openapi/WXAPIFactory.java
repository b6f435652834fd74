// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi), for running this app without it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/**
 * Hands out an IWXAPI that talks to no chat app. The static fields are the stand-in's state: a
 * test may mark the chat app as installed, read the last request sent, and record a response
 * that the next handleIntent delivers.
 */
public class WXAPIFactory {

	public static boolean wxAppInstalled = false;
	public static BaseReq lastReq;
	public static BaseResp pendingResp;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPI();
	}

	private static class WXAPI implements IWXAPI {

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return wxAppInstalled;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			lastReq = req;
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// The intent is ignored here; the SDK reads WeChat's response from it.
			BaseResp resp = pendingResp;
			if (resp == null) {
				return false;
			}
			pendingResp = null;
			handler.onResp(resp);
			return true;
		}
	}
}
