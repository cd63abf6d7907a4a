/*
 * Parses a users array into ThirdUser entries. The array is taken from under result when that key
 * exists, otherwise from the top level. Each ThirdUser builds its nested UserBasic from the user
 * object and fills its own relationship, reason, nick and channel from the same entry.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Users.UserBasic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdUsers extends Bean {

	private static final long serialVersionUID = -7903645083663517513L;

	public ArrayList<ThirdUser> users = new ArrayList<ThirdUser>();
	public ThirdUser thirdUser;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject object = result;
		// Accepting both shapes lets one parser handle a wrapped response or an object that is
		// already unwrapped.
		if(result.has("result"))
			object = result.getJSONObject("result");

		JSONArray array = object.getJSONArray("users");
		ThirdUser user;
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			user = new ThirdUser();
			user.onParseJson(obj);
			users.add(user);
		}

	}

	public static class ThirdUser extends Bean {
		public UserBasic user;
		public int relationship;
		public String reason;
		public String nick;
		public int channel;
		private static final long serialVersionUID = 5263885769017323667L;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			JSONObject object = result;
			// The same optional unwrapping as the list parser, so a ThirdUser can parse one
			// wrapped response as well as a bare array element.
			if(result.has("result"))
				object = result.getJSONObject("result");
			JSONObject userObj = object.getJSONObject("user");
			user = (UserBasic)ReflectionFactory.create(userObj,UserBasic.class);
			// Runs after user is built. The scalar fields are read from the entry level, beside
			// user rather than inside it.
			ReflectionFactory.fillProperty(object,this);
		}
	}
}
