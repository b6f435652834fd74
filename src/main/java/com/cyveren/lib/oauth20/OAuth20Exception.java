package com.cyveren.lib.oauth20;

/**
 * A failed OAuth 2.0 step or API call.
 */
public class OAuth20Exception extends Exception {

	private static final long serialVersionUID = -4870215632408412379L;

	/**
	 * Utils.request attaches the wrapped IOException as the cause.
	 */
	public OAuth20Exception(String message) {
		super(message);
	}
}
