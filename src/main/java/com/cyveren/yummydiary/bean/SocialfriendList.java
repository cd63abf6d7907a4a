/*
 * Parses result.users into two parallel lists. For each entry, users gets a UserBasic filled from
 * its user object, with relationship copied from beside it, and auids gets that entry's auid
 * string.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Users.UserBasic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialfriendList extends Bean {

	private static final long serialVersionUID = -620208520201721847L;

	public ArrayList<UserBasic> users = new ArrayList<UserBasic>();
	/**
	 * Index i here matches index i in users, since both lists are appended once per entry in the
	 * same loop.
	 */
	public ArrayList<String> auids = new ArrayList<String>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray jsonArray = result.getJSONObject("result").getJSONArray("users");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			UserBasic userBean = new UserBasic();
			ReflectionFactory.fillProperty(object.getJSONObject("user"), userBean);
			userBean.relationship = object.getInt("relationship");
			users.add(userBean);
			auids.add(object.getString("auid"));
		}
	}
}
