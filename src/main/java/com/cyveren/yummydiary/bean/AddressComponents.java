/*
 * Turns a location lookup reply with status, results and address_components into a filled
 * CityBeans.CityBean. Only the first entry of results is read, and nothing is set unless status is
 * exactly "OK".
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressComponents extends Bean {

    private static final long serialVersionUID = -8397981637023588258L;

    public CityBeans.CityBean city = new CityBeans.CityBean();

    @Override
    public void parse(String doc) throws Exception {
        // Builds the JSONObject straight from the raw text and hands it to onParseJson.
        onParseJson(new JSONObject(doc));
    }

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        String status = result.getString("status");
        Logger.e("result : " + result);
        if (status.equals("OK")) {
            JSONArray array = result.getJSONArray("results");
            // Only results[0] is used; a reply with status OK but an empty results array throws
            // here.
            JSONArray commpentes = array.getJSONObject(0).getJSONArray("address_components");
            for (int i = 0; i < commpentes.length(); i++) {
                JSONObject obj = commpentes.getJSONObject(i);
                JSONArray types = obj.getJSONArray("types");
                // One component can list several types, and each recognised type writes its own
                // field. When two components share a type, the later one overwrites the earlier
                // one. Country takes long_name while the other fields take short_name.
                for (int j = 0; j < types.length(); j++) {
                    String typeName = types.getString(j);
                    if (typeName.equals("locality")) {
                        city.city = obj.getString("short_name");
                    } else if (typeName.equals("sublocality")) {
                        city.district = obj.getString("short_name");
                    } else if (typeName.equals("route")) {
                        city.street = obj.getString("short_name");
                    } else if (typeName.equals("country")) {
                        city.country = obj.getString("long_name");
                    }
                }
            }
            if (city != null) {
                // The full formatted_address also comes from results[0], the same entry the
                // components came from.
                city.formatAddress = array.getJSONObject(0).getString("formatted_address");
            }
        }
    }

}
