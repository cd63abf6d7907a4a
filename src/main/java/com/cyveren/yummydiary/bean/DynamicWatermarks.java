/*
 * Parses the "result.dwatermarks" array of a server reply into DynamicWatermark objects. Each one
 * has its fields filled from matching keys through ReflectionFactory.fillProperty and then gets
 * its own list of components, parsed the same way. Parsing is strict: a missing "result",
 * "dwatermarks" or "components" key, or an element that is not a JSON object, throws and stops the
 * parse, keeping only the entries added so far.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicWatermarks extends Bean {
	private static final long serialVersionUID = 6357641356620806981L;
	/**
	 * Keeps the server order of the watermarks.
	 */
	public ArrayList<DynamicWatermark> dynamicWatermarks = new ArrayList<>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject react = result.getJSONObject("result");
		JSONArray dwatermarks = react.getJSONArray("dwatermarks");
		for (int i = 0; i < dwatermarks.length(); i++) {
			DynamicWatermark dynamicWatermark = new DynamicWatermark();
			JSONObject dynamicWatermarkObj = (JSONObject) dwatermarks.get(i);
			dynamicWatermark.onParseJson(dynamicWatermarkObj);
			dynamicWatermarks.add(dynamicWatermark);
		}
	}

	public static class DynamicWatermark extends Bean {
		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_NEW = 1;
		public static final int STATUS_HOT = 2;
		private static final long serialVersionUID = 4980790845925579929L;
		public ArrayList<DynamicWatermarkComponent> components = new ArrayList<>();

		public int w_id;
		public String url;
		public String c;
		public String d;
		public int l;
		public int t;
		public int s;
		public String n;
		public String b;
		public int w;
		public int h;

		public int x;
		public int y;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			// Fields are filled from matching keys first, then the nested components array is
			// read; that array must be present.
			ReflectionFactory.fillProperty(result, this);
			JSONArray comArr = result.getJSONArray("components");
			for (int j = 0; j < comArr.length(); j++) {
				DynamicWatermarkComponent component = new DynamicWatermarkComponent();
				JSONObject o = (JSONObject) comArr.get(j);
				// Each component is filled only from keys matching its own fields and has no
				// nested parsing.
				component.onParseJson(o);
				components.add(component);
			}
		}

		public static class DynamicWatermarkComponent extends Bean {
			private static final long serialVersionUID = 7367362206670536523L;
			public String text;
			public int x;
			public int y;
			public int direction;
			public int fontsize;
			public int clickable;
			public int nextid;
			public int width;
			public int height;
			public int x_d;
			public int y_d;
			public int maxwidth;
			public int maxheight;
			public int layout_id;

			@Override
			protected void onParseJson(JSONObject result) throws Exception {
				ReflectionFactory.fillProperty(result, this);
			}
		}
	}
}
