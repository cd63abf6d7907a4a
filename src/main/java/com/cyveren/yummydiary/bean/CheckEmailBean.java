/*
 * Reads the "email" string from the reply's "result" object; getString throws if either key is
 * missing.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class CheckEmailBean extends Bean {
    private static final long serialVersionUID = 8116504164989696072L;
    public String email;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject obj = result.getJSONObject("result");
        email = obj.getString("email");
    }

}
