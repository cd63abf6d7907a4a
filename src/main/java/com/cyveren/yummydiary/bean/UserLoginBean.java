/*
 * Fills login data by reflection from result.user, or from result itself when there is no user
 * object, then builds a SocialTokenBean for each social_accounts entry. Note that user_id is a
 * String here.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLoginBean extends Bean {

	private static final long serialVersionUID = -9198545035276586707L;
	public String sign;
	public String user_photo;
	public String nick;
	public int newly;
	public int gender;
	public String mobile;
	public String email;
	public String location;
	public String user_id;
	public String user_large_photo;
	public int following_count;
	public int followers_count;
	public int fc;
	public int point;
	public int setted_email;
	public String user_cover;
	public int recipes_count;
	public int diaries_count;
	public int verified;
	public ArrayList<SocialTokenBean> socialTokens = new ArrayList<SocialTokenBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject user;
		// Falls back to result when it has no user object. If result itself is missing, the
		// fallback throws too and parsing stops.
		try{
			user = result.getJSONObject("result").getJSONObject("user");
		}catch(Exception e){
			user = result.getJSONObject("result");
		}

		ReflectionFactory.fillProperty(user,this);
		// social_accounts is optional. Without the key the token list stays empty; otherwise each
		// element becomes one SocialTokenBean, in array order.
		if(user.has("social_accounts")){
			JSONArray array = user.getJSONArray("social_accounts");
			for (int i = 0; i < array.length(); i++) {
				SocialTokenBean tokenBean = (SocialTokenBean)ReflectionFactory.create(array.getJSONObject(i),SocialTokenBean.class);
				socialTokens.add(tokenBean);
			}
		}
	}
}
