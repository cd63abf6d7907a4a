/*
 * Parses result.footprints into UserFootprintBean entries filled by reflection, then copies each
 * entry's images string array into its images list. Entries sort by descending diary_id. The
 * coordinate getters prefer the baidu_ values whenever those are non-zero.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFootprintsBean extends Bean {

	private static final long serialVersionUID = -4564637195640608999L;

	public ArrayList<UserFootprintBean> footprints = new ArrayList<UserFootprintBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONArray jsonArray = result.getJSONObject("result").getJSONArray("footprints");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			UserFootprintBean footprintBean = new UserFootprintBean();
			ReflectionFactory.fillProperty(object, footprintBean);
			footprints.add(footprintBean);
			// The entry is already in the list, so a missing or malformed images array only leaves
			// its images empty or partly filled.
			try {
				JSONArray imagesArray = object.getJSONArray("images");
				for (int j = 0; j < imagesArray.length(); j++) {
					footprintBean.images.add(imagesArray.getString(j));
				}
			} catch (Exception e) {
			}
		}
	}

	public static class UserFootprintBean extends Bean implements Comparable<UserFootprintBean> {

		private static final long serialVersionUID = -8309528693194685363L;

		public double baidu_lon;
		public double baidu_lat;
		public double lon;
		public double lat;
		public int location_id;
		public int diary_id;

		public ArrayList<String> images = new ArrayList<String>();

		/**
		 * Returns baidu_lat unless it is exactly 0, and lat otherwise. For example, baidu_lat 0
		 * and lat 31.2 give 31.2.
		 */
		public double getLat() {
			if (baidu_lat != 0)
				return baidu_lat;
			return lat;
		}

		/**
		 * Same rule as getLat: baidu_lon wins unless it is exactly 0.
		 */
		public double getLon() {
			if (baidu_lon != 0)
				return baidu_lon;
			return lon;
		}

		@Override
		public int compareTo(UserFootprintBean another) {
			// Orders by descending diary_id. With this at 7 and another at 3, the result is -1, so
			// 7 sorts first; equal ids give 0.
			return another.diary_id == diary_id ? 0 : another.diary_id < diary_id ? -1 : 1;
		}
	}
}
