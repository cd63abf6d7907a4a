package com.cyveren.webapi.bean;

import org.json.JSONObject;

/**
 * The bean of calls whose reply only has to succeed: its result is not read.
 */
public class SimpleBean extends Bean {
	private static final long serialVersionUID = 1L;

	public SimpleBean() {
	}

	@Override
	protected void onParseJson(JSONObject json) throws Exception {
	}
}
