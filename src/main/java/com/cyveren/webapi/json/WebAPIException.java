/*
 * Checked exception for web API errors, with an optional numeric code.
 */
package com.cyveren.webapi.json;

public class WebAPIException extends Exception {
	private static final long serialVersionUID = 1019501787818607297L;
	/**
	 * Stays 0 when the message-only constructor is used, as it is for local parse failures.
	 */
	public int code;
	/**
	 * 构造WebAPI异常
	 * 
	 * @param error
	 */
	public WebAPIException(String error) {
		super(error);
	}

	/**
	 * 构造一个带内容的WebAPI异常
	 * 
	 * @param error
	 * @param code
	 */
	public WebAPIException(int code, String error) {
		super(error);
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}
}
