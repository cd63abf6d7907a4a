/*
 * Reads the user_photo string from the result object returned after editing user info.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class EditUserInfoBean extends Bean {

    private static final long serialVersionUID = -6709101216053751952L;

    public String user_photo;
    

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        // getString throws when user_photo is missing, so the parse fails rather than leaving the
        // field null.
        user_photo = result.getString("user_photo");
    }
}
