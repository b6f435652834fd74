// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

/**
 * An error of the sign-in page itself, such as a page that failed to load.
 */
public class DialogError extends Throwable {
}
