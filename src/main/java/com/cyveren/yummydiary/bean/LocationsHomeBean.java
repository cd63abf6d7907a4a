/*
 * Parses a list of location suggestions, each turned into a LocationHomeBean whose fields are
 * filled from matching JSON keys.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationsHomeBean extends Bean {
	private static final long serialVersionUID = 6325915058930483260L;

	public ArrayList<LocationHomeBean> suggests = new ArrayList<>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray locationsHomes;
		// Takes the array either at top level or nested under "result"; if neither exists, the
		// exception from the nested lookup propagates.
		try {
			locationsHomes = result.getJSONArray("suggests");
		} catch (Exception e) {
			locationsHomes = result.getJSONObject("result").getJSONArray("suggests");
		}
		// Suggestions keep server order, and an empty array leaves suggests empty.
		for (int i = 0; i < locationsHomes.length(); i++) {
			JSONObject commentObj = locationsHomes.getJSONObject(i);
			LocationHomeBean locationHome = new LocationHomeBean();
			locationHome.onParseJson(commentObj);
			suggests.add(locationHome);
		}
	}

	public static class LocationHomeBean extends Bean {
		private static final long serialVersionUID = -8423108501618762786L;
		public String n;
		public String img;
		public String ac;
		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			ReflectionFactory.fillProperty(result, this);
		}

	}
}
