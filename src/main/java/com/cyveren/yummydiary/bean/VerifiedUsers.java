/*
 * Parses result.users the same way UsersBasic does: each entry's user object fills a UserBasic,
 * relationship is copied from the entry, and the result is appended to the inherited users list.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.yummydiary.bean.Users.UserBasic;
import com.cyveren.yummydiary.bean.Users.UsersBasic;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifiedUsers extends UsersBasic {

	private static final long serialVersionUID = 9211232625744848717L;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray arrays = result.getJSONObject("result").getJSONArray("users");
		for (int i = 0; i < arrays.length(); i++) {
			UserBasic userBean = new UserBasic();
			ReflectionFactory.fillProperty(arrays.getJSONObject(i).getJSONObject("user"), userBean);
			userBean.relationship = arrays.getJSONObject(i).getInt("relationship");
			// Appends to the list, so parsing twice into one instance keeps the earlier entries.
			users.add(userBean);
		}
	}
}
