/*
 * Reads id and image_url from a response's result object. Either key may be missing, and then that
 * field keeps its default of 0 or null.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class RecordDiaryResult extends Bean {

	private static final long serialVersionUID = -8193575577128576269L;

	public int id;
	public String image_url;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
	    // Only result is required; org.json throws if it is missing.
	    JSONObject jsonObject = result.getJSONObject("result");
	    if(jsonObject.has("id")){
	        id = jsonObject.getInt("id");
        }
        if(jsonObject.has("image_url")){
            image_url = jsonObject.getString("image_url");
        }
	}
}
