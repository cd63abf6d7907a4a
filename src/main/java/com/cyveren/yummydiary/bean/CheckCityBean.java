/*
 * Holds a city_id and passes its JSON parsing unchanged to the base Bean implementation.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class CheckCityBean extends Bean {
    private static final long serialVersionUID = -4674485930260266507L;
    public String city_id;
    
    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        super.onParseJson(result);
    }

}
