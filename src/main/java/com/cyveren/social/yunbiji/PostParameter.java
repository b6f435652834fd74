package com.cyveren.social.yunbiji;

/**
 * One name/value pair of a cloud note request: sent in the form body and, for a form POST, also
 * signed into the OAuth header.
 */
public class PostParameter {

	/**
	 * Package-private, so OAuth reads the fields directly when signing.
	 */
	String name;

	String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
