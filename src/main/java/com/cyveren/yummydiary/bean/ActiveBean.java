/*
 * Reads the string stored under the top-level "result" key into sn; getString throws if that key
 * is absent or null.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class ActiveBean extends Bean {
    private static final long serialVersionUID = 3963213556934726346L;
    public String sn;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        sn = result.getString("result");
    }

}
