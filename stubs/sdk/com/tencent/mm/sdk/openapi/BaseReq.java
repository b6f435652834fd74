// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi), for running this app without it.
package com.tencent.mm.sdk.openapi;

/**
 * A request sent to or received from the chat app; each kind of request tells its type.
 */
public abstract class BaseReq {

	public abstract int getType();
}
