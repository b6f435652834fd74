// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi), for running this app without it.
package com.tencent.mm.sdk.openapi;

/**
 * Sending a message to a chat (WXSceneSession) or to the timeline (WXSceneTimeline).
 */
public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}
	}
}
