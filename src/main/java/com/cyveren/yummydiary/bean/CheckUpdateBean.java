/*
 * Reads the download url and changelog strings from the reply's "result" object; both are
 * required, and getString throws if either is absent.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class CheckUpdateBean extends Bean {
    private static final long serialVersionUID = 8116504164989696072L;
    public String url;
    public String changelog;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject obj = result.getJSONObject("result");
        url = obj.getString("url");
        changelog= obj.getString("changelog");
    }

}
