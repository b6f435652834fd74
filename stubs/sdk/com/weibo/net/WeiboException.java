// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
