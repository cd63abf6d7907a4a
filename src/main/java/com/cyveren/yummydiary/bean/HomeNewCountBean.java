/*
 * Reads the integer popular_num from the result object of a count response.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class HomeNewCountBean extends Bean {

    private static final long serialVersionUID = 732537857120593371L;

    public int popular_num;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        // getInt throws when popular_num is missing or not numeric.
        popular_num = result.getInt("popular_num");
    }

}
