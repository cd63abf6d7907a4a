/*
 * Reads the sign string from result. org.json throws if result or sign is absent, so this parse
 * has no optional fields.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserBindEmailBean extends Bean {

	private static final long serialVersionUID = 3963213556934726346L;

	public String sign;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject resultJsonObject = result.getJSONObject("result");
		sign = resultJsonObject.getString("sign");
	}
}
