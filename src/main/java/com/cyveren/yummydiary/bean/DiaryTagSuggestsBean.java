/*
 * Parses a tag-suggestion reply: onParseJson gets the whole reply, steps into its "result" object
 * and copies each string of its "tags" array into the public tags list.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryTagSuggestsBean extends Bean {

    private static final long serialVersionUID = 20140301102L;

    /**
     * Never cleared here, so each parse adds to what the list already holds.
     */
    public ArrayList<String> tags = new ArrayList<String>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        JSONArray words = result.getJSONArray("tags");
        // In server order. A missing "tags" throws.
        for (int j = 0; j < words.length(); j++) {
            tags.add(words.getString(j));
        }
    }
}
