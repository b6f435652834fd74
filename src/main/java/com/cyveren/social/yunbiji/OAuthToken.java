package com.cyveren.social.yunbiji;

import java.io.Serializable;
import java.net.URLDecoder;

/**
 * An OAuth 1.0 token and its secret. Built from a response, the body must be the form
 * "oauth_token=...&oauth_token_secret=...", as the request and access token URLs answer.
 */
public class OAuthToken implements Serializable {
	private static final long serialVersionUID = 3891133932519746686L;

	private String token;

	private String tokenSecret;

	public OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Throws when the body carries no oauth_token, for example an error page.
	 */
	public OAuthToken(Response res) throws YunbijiException {
		String body = res.asString();
		// Keys other than the two below are ignored.
		String[] pairs = body.split("&");
		for (int i = 0; i < pairs.length; i++) {
			// The limit of 2 keeps any "=" inside the value.
			String[] pair = pairs[i].split("=", 2);
			if (pair.length != 2) {
				continue;
			}
			if (pair[0].equals("oauth_token")) {
				// When a key repeats, the last value wins.
				token = decode(pair[1]);
			} else if (pair[0].equals("oauth_token_secret")) {
				tokenSecret = decode(pair[1]);
			}
		}
		// Only the token is required; a missing secret stays null and signs as empty.
		if (token == null) {
			throw new YunbijiException("No oauth_token in response: " + body);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException neverHappen) {
			return value;
		}
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
