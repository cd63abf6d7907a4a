/*
 * Parses result.users into ContactBean objects. Each array element holds a "user" object, which is
 * filled reflectively, and an integer "relationship".
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsMembersBean extends Bean {

    private static final long serialVersionUID = -424322791449064753L;
    public ArrayList<ContactBean> users = new ArrayList<ContactBean>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject resultObj = result.getJSONObject("result");

        JSONArray jsonArray = resultObj.getJSONArray("users");
        for (int i = 0; i < jsonArray.length(); i++) {
            ContactBean user = new ContactBean();
            ReflectionFactory.fillProperty(jsonArray.getJSONObject(i).getJSONObject("user"), user);
            // relationship sits beside "user" rather than inside it, so it is read separately into
            // the inherited field. getInt throws if it is missing.
            user.relationship = jsonArray.getJSONObject(i).getInt("relationship");
            users.add(user);
        }
    }
}
