/*
 * Turns the items array under a response's result object into a list of PushObjectBean entries,
 * filling each by reflection. The nested PushObjectBean can also parse a standalone response,
 * where its fields sit under result.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushObjectBeans extends Bean {

	private static final long serialVersionUID = -1944431868093924538L;
	public ArrayList<PushObjectBean> pushObjects = new ArrayList<PushObjectBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// Both result and items are required; org.json throws if either is absent, before any
		// entry is added.
		JSONObject objResult = result.getJSONObject("result");
		JSONArray pushArray = objResult.getJSONArray("items");
		for(int i=0;i<pushArray.length();i++){
			JSONObject obj = pushArray.getJSONObject(i);
			PushObjectBean objectBean =new PushObjectBean();
			// Each item is filled directly, not through PushObjectBean.onParseJson, because that
			// method looks for a result key that the bare items lack.
			ReflectionFactory.fillProperty(obj, objectBean);
			pushObjects.add(objectBean);
		}
	}

	public static class PushObjectBean extends Bean {

		private static final long serialVersionUID = 2793627595312840500L;

		public int id;
		public String alert;
		public String text;
		public String url;
		public int item_id;
		public int type;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			// Expects its fields wrapped under result, so it fits a single-item response, not an
			// element of items.
			JSONObject jsonObject = result.getJSONObject("result");
			ReflectionFactory.fillProperty(jsonObject, this);
		}

	}
}
