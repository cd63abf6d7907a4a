/*
 * Reads the integer user_id from a response's result object; a missing result or user_id, or a
 * non-numeric value, makes org.json throw.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class RegistUserBean extends Bean {

	private static final long serialVersionUID = -4348768114254213912L;

	public int user_id;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject resultJsonObject = result.getJSONObject("result");
		user_id = resultJsonObject.getInt("user_id");
	}

}
