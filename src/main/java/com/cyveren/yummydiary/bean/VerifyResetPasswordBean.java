/*
 * Reads the integer operation from result; a missing or non-numeric value makes org.json throw and
 * leaves the field at 0.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class VerifyResetPasswordBean extends Bean {

	private static final long serialVersionUID = -1079730879646680093L;

	public int operation;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject object = result.getJSONObject("result");
		operation = object.getInt("operation");
	}

}
