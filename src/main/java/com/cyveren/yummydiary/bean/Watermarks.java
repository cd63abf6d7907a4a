/*
 * Parses a watermarks array into Watermark objects created by reflection. The array is read from
 * under result when present, otherwise from the top level. A single Watermark can also parse
 * itself from an object wrapped in result, in watermark, or in both.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Watermarks extends Bean {

	private static final long serialVersionUID = 8977632447727538283L;

	public ArrayList<Watermark> watermarks = new ArrayList<Watermarks.Watermark>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject objResult;
		if(result.has("result"))
			objResult = result.getJSONObject("result");
		else
			objResult = result;
		JSONArray array = objResult.getJSONArray("watermarks");
		for (int i = 0; i < array.length(); i++) {
			// Each element is created by ReflectionFactory.create from the bare array element.
			Watermark watermark = (Watermark) ReflectionFactory.create(array.getJSONObject(i), Watermark.class);
			watermarks.add(watermark);
		}
	}

	public static class Watermark extends Bean {

		private static final long serialVersionUID = -4356237591865336765L;

		// field names match the JSON keys filled in by reflection
		public String n = "";
		/**
		 * Like n above, these string fields start as empty strings rather than null.
		 */
		public String d = "";
		public String c = "";
		public String b = "";
		public String url = "";
		public int l;
		public int w_id;
		public int x;
		public int y;
		public int w;
		public int s;
		public int t;

		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_NEW = 1;
		public static final int STATUS_HOT = 2;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			JSONObject objResult;
			if(result.has("result"))
				objResult = result.getJSONObject("result");
			else
				objResult = result;
			// Unwraps in order, result first and then watermark inside it. So a result object
			// holding a watermark object, a result object alone, or a bare watermark object all
			// reach fillProperty.
			if(objResult.has("watermark"))
				objResult = objResult.getJSONObject("watermark");
			ReflectionFactory.fillProperty(objResult, this);
		}

	}
}
