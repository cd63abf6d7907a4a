package com.cyveren.lib.net;

/**
 * A file sent as one part of a multipart form.
 */
public class FormFile {
	private String filname;
	private String formname;
	private String contentType;

	public FormFile(String filname, String formname, String contentType) {
		this.filname = filname;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFormname() {
		return formname;
	}

	/**
	 * The local path of the file.
	 */
	public String getFilname() {
		return filname;
	}

	public String getContentType() {
		return contentType;
	}
}
