/*
 * Parses result.districts into a list of District beans, each filled by reflection from its JSON
 * object; missing keys throw.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Districts extends Bean {

    private static final long serialVersionUID = 2640444224966976024L;

    /**
     * One district and the city it belongs to, filled only by reflection with no parsing of its
     * own.
     */
    public static class District extends Bean {
        private static final long serialVersionUID = -5096809079203884692L;
        public int id;
        public String name;
        public int city_id;
        public String city_name;

    }

    public ArrayList<District> districts = new ArrayList<District>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        JSONArray array = result.getJSONArray("districts");
        // Appends in server order without clearing, so parsing twice duplicates entries.
        for (int i = 0; i < array.length(); i++) {
            District city = (District) ReflectionFactory.create(array.getJSONObject(i), District.class);
            districts.add(city);
        }
        
    }
    
}
