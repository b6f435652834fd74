/*
 * Http subclass that only forwards its callback to Http's constructor.
 */
package com.cyveren.lib.net;

public class UploadHttp extends Http{

	public UploadHttp(Callback callback) {
		super(callback);
	}
	
}
