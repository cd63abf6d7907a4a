package com.cyveren.lib.analytics;

import com.cyveren.lib.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event, stored in a Repository and uploaded as JSON.
 */
public class AnalyticsBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public int type, item_id, data1, data2, data3;
	public String time, data4, ver;

	public AnalyticsBean() {
	}

	/**
	 * The fields by name; null if they can't be written.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject o = new JSONObject();
			o.put("type", type);
			o.put("item_id", item_id);
			o.put("data1", data1);
			o.put("data2", data2);
			o.put("data3", data3);
			o.put("data4", data4);
			o.put("time", time);
			o.put("ver", ver);
			return o;
		} catch (JSONException e) {
			Logger.w(e);
			return null;
		}
	}
}
