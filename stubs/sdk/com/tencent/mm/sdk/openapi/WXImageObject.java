// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi), for running this app without it.
package com.tencent.mm.sdk.openapi;

/**
 * An image given by its web address, carried by a WXMediaMessage.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

	public String imageUrl;
}
