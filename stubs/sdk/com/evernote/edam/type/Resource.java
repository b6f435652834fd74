// Stand-in for the Evernote Android SDK (com.evernote), for running this app without it.
package com.evernote.edam.type;

/**
 * A file attached to a note: its bytes, their MD5 hash (the en-media element names it) and its mime
 * type.
 */
public class Resource {

	private byte[] body;
	private byte[] bodyHash;
	private String mime;

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setBodyHash(byte[] bodyHash) {
		this.bodyHash = bodyHash;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}
}
