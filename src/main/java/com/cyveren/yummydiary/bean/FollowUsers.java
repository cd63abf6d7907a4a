/*
 * Parses result.follows into the users list inherited from Users.UsersBasic, filling a fresh
 * UserBasic per entry by reflection.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowUsers extends Users.UsersBasic {
    private static final long serialVersionUID = 9211232625744848717L;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        JSONArray array = result.getJSONArray("follows");
        // Appends to the inherited list without clearing it; a missing "follows" key throws.
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Users.UserBasic userBean = new Users.UserBasic();
            ReflectionFactory.fillProperty(obj, userBean);
            users.add(userBean);
        }
    }
}
