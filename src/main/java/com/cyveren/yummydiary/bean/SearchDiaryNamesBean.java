/*
 * Parses a diary-name search reply: onParseJson gets the whole reply, steps into its "result"
 * object and copies each string of its "names" array into the public names list.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDiaryNamesBean extends Bean {

    private static final long serialVersionUID = 20140301101L;

    /**
     * Never cleared here, so each parse adds to what the list already holds.
     */
    public ArrayList<String> names = new ArrayList<String>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        JSONArray words = result.getJSONArray("names");
        // In server order. A missing "names" throws.
        for (int j = 0; j < words.length(); j++) {
            names.add(words.getString(j));
        }
    }
}
