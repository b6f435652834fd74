package com.cyveren.webapi.json;

/**
 * A failure reported by the server: for a reply with state "fail" the message is the reply's
 * "result" text, which callers show to the user.
 */
public class WebAPIException extends Exception {

	private static final long serialVersionUID = 6521837402316842915L;

	public WebAPIException(String message) {
		// The server's text becomes getMessage(), with no cause attached.
		super(message);
	}
}
