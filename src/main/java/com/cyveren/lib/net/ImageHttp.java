package com.cyveren.lib.net;

/**
 * Uses Http unchanged; its own type puts image downloads on the image pool of
 * HttpConnectorQueueManager.
 */
public class ImageHttp extends Http {

	/**
	 * Adds no behaviour of its own; only the subclass type differs from Http.
	 */
	public ImageHttp(Callback callback) {
		super(callback);
	}
}
