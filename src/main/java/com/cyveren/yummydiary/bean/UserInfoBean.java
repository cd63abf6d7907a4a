/*
 * Builds a User from result.user and reads the relationship stored beside it. The value is kept
 * both in this bean and on the User.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Users.User;

import org.json.JSONObject;

public class UserInfoBean extends Bean{

	private static final long serialVersionUID = 268730803784848695L;

	public int relationship = -1;
	public User userBean;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		relationship = jsonObject.getInt("relationship");
		JSONObject userObj = jsonObject.getJSONObject("user");
		userBean = (User)ReflectionFactory.create(userObj,User.class);
		// Gives the User the same relationship this bean holds. The value comes from outside the
		// user object.
		userBean.relationship = relationship;
	}
}
