// Stand-in for the Tencent Weibo Java SDK (com.tencent.weibo), for running this app without it.
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

/**
 * The OAuth 2.0 state of one app and user: the app's key and redirect address, and after a grant
 * the access token, its lifetime in seconds and the user's open id. Status 0 is a granted token.
 */
public class OAuthV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clientId;
	private String redirectUri;
	private String accessToken = "";
	private String expiresIn = "";
	private String openid = "";
	private int status = 1;

	public OAuthV2(String clientId, String redirectUri) {
		this.clientId = clientId;
		this.redirectUri = redirectUri;
	}

	public String getClientId() {
		return clientId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
