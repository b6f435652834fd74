// Stand-in for the Sina Weibo Android SDK (com.weibo.net), for running this app without it.
package com.weibo.net;

/**
 * An access token, its secret and the time it expires, in milliseconds (0 when not known).
 */
public class Token {

	private String token = "";
	private String secret = "";
	private long expiresTime = 0;

	public Token() {
	}

	public Token(String token) {
		this.token = token;
	}

	public Token(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return secret;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	/**
	 * Sets the expiry from the service's expires_in, a number of seconds from now.
	 */
	public void setExpiresTime(String expiresIn) {
		setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
	}
}
