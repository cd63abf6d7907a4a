/*
 * Parses result.cities into a list of CityBean, each built by ReflectionFactory.create. CityBean
 * is also filled field by field by AddressComponents from a location lookup.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityBeans extends Bean {
    private static final long serialVersionUID = -5073161108655605908L;

    public ArrayList<CityBean> cities = new ArrayList<CityBean>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONArray array = result.getJSONObject("result").getJSONArray("cities");
        for (int i = 0; i < array.length(); i++) {
            CityBean city = (CityBean) ReflectionFactory.create(array.getJSONObject(i), CityBean.class);
            cities.add(city);
        }
    }

    public static class CityBean extends Bean {
        private static final long serialVersionUID = -359421740115661228L;
        public String id;
        public String street;
        public String district;
        public String city;
        public String province;
        public String country;
        public String formatAddress;

        /**
         * Joins district and street with no separator and skips whichever is null. For example,
         * district "A" with street "B" gives "AB", and both null gives an empty string.
         */
        public String getAddress() {
            StringBuilder sb = new StringBuilder();
            if (district != null) {
                sb.append(district);
            }
            if (street != null) {
                sb.append(street);
            }
            return sb.toString();
        }
    }

}
