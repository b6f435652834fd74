package com.cyveren.social.yunbiji;

/**
 * The cloud note access token, which signs the note requests after authorization.
 */
public class AccessToken extends OAuthToken {
	private static final long serialVersionUID = 2470022129505774772L;

	/**
	 * Throws YunbijiException when the body carries no oauth_token.
	 */
	public AccessToken(Response res) throws YunbijiException {
		super(res);
	}

	public AccessToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}
}
