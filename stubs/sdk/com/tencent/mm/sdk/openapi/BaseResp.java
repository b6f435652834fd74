// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi), for running this app without it.
package com.tencent.mm.sdk.openapi;

/**
 * The chat app's answer to a request: its error code and the transaction of the request it
 * answers.
 */
public class BaseResp {

	/**
	 * The SDK's -1, -3 and -5 codes are missing here.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String transaction;
}
