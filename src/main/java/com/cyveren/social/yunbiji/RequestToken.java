/*
 * Wraps an OAuth request token and secret, taken from a server Response or given directly, through
 * OAuthToken's constructors.
 */
package com.cyveren.social.yunbiji;

public class RequestToken extends OAuthToken {
    private static final long serialVersionUID = -8214365845469757952L;

    public RequestToken(Response res) throws YunbijiException{
        super(res);
    }
    public RequestToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}
}
