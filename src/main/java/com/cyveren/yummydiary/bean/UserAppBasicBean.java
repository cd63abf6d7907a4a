/*
 * Reads a sign status and an optional integer o from a response's result object. sign starts out
 * with validate set to true.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import java.io.Serializable;

import org.json.JSONObject;

public class UserAppBasicBean extends Bean {

	private static final long serialVersionUID = 4447014503282963711L;

	public SignValidate sign = new SignValidate();

	public int o;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		// Any error while reading sign is ignored. If the sign object is missing, validate stays
		// true and msg stays null.
		try {
			sign.validate = jsonObject.getJSONObject("sign").getBoolean("validate");
			if (jsonObject.getJSONObject("sign").has("msg")) {
				sign.msg = jsonObject.getJSONObject("sign").getString("msg");
			}
		} catch (Exception e) {

		}
		// If o is absent, the field stays 0.
		if (jsonObject.has("o")) {
			o = jsonObject.getInt("o");
		}
	}

	public class SignValidate implements Serializable {

		private static final long serialVersionUID = 5815553596096691536L;

		public boolean validate = true;
		public String msg;

	}
}
