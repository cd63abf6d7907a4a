/*
 * Builds a list of UserBasic from result.users. Each entry wraps the user's fields under user and
 * carries relationship beside that object.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Users.UserBasic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserBean extends Bean {

	private static final long serialVersionUID = 2276683682634660834L;
	
	public ArrayList<UserBasic> searchBeans = new ArrayList<UserBasic>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray arrays = result.getJSONObject("result").getJSONArray("users");
		for (int i = 0; i < arrays.length(); i++) {
			UserBasic userBean = new UserBasic();
			// Fills from the nested user object. relationship sits one level up, so it is set
			// separately afterwards, replacing UserBasic's default of -1.
			ReflectionFactory.fillProperty(arrays.getJSONObject(i).getJSONObject("user"), userBean);
			userBean.relationship = arrays.getJSONObject(i).getInt("relationship");
			searchBeans.add(userBean);
		}
	}

}
