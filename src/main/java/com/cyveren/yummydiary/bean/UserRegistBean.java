/*
 * Reads user_id from result as a string, unlike RegistUserBean, which reads it as an int. A
 * missing result or user_id throws.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserRegistBean extends Bean {

	private static final long serialVersionUID = 4447014503282963711L;

	public String user_id;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		user_id = result.getJSONObject("result").getString("user_id");
	}

}
