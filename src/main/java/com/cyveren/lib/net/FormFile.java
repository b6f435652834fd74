package com.cyveren.lib.net;

/**
 * One file part of a multipart upload. filname is the local path: it is read for the part's
 * bytes and also sent as the part's filename.
 */
public class FormFile {

	String filname;
	private String formname;
	private String contentType;

	/**
	 * No argument is checked here; a null path, form name or type is stored as given.
	 */
	public FormFile(String filname, String formname, String contentType) {
		this.filname = filname;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFilname() {
		return filname;
	}

	public String getFormname() {
		return formname;
	}

	public String getContentType() {
		return contentType;
	}
}
