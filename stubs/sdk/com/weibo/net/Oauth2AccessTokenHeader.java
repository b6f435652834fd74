// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

/**
 * Chooses OAuth 2 access-token authorization for requests.
 */
public class Oauth2AccessTokenHeader {
}
