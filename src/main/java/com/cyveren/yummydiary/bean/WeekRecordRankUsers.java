/*
 * Parses a weekly ranking response into a list of users. For each entry, the nested "user" object
 * is copied onto a new WeekRecordRankUser by reflection, and then the entry's own relationship and
 * count are set on it.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeekRecordRankUsers extends Bean {
	private static final long serialVersionUID = -2694166109856702552L;
	public ArrayList<WeekRecordRankUser> users = new ArrayList<WeekRecordRankUser>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonResult = result.getJSONObject("result");
		JSONArray arr = jsonResult.getJSONArray("users");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			WeekRecordRankUser user = new WeekRecordRankUser();
			// Shared profile fields are filled first. Relationship and count sit beside "user" in
			// each entry, not inside it, so they are read separately. Entries are appended, so the
			// list keeps anything it held before this call.
			ReflectionFactory.fillProperty(obj.getJSONObject("user"), user);
			user.relationship = obj.getInt("relationship");
			user.count = obj.getInt("count");
			users.add(user);
		}
	}

	public static class WeekRecordRankUser extends Users.UserBasic {
		private static final long serialVersionUID = -8190699917248592041L;
		public int count;
	}
}
