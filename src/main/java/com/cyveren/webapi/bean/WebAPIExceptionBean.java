/*
 * Holds the error code and message that Bean reads from a response whose state is "fail".
 */
package com.cyveren.webapi.bean;

import com.cyveren.lib.util.ReflectionFactory;

import org.json.JSONObject;

public class WebAPIExceptionBean extends Bean {
	private static final long serialVersionUID = -7027167015885981496L;

	/**
	 * 调用WebApi时，返回的异常内容
	 */
	public int code;
	public String result;


	/**
	 * The error fields sit at the top level of the response rather than under "result", so the
	 * whole object is mapped.
	 */
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		ReflectionFactory.fillProperty(result, this);
	}
}
