/*
 * Reads result.topwords into a string array, logging each word as it is copied.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyTopwordsBean extends Bean {

    private static final long serialVersionUID = 1025676576844521124L;

    public String[] topwords;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        JSONArray words = result.getJSONArray("topwords");
        // Sized to the JSON array, so an empty array gives a zero-length array rather than null.
        topwords = new String[words.length()];
        
        for (int j = 0; j < words.length(); j++) {
            Logger.e("-----------words.getString(j) : "+words.getString(j));
            topwords[j] = words.getString(j);
        }
    }
}
