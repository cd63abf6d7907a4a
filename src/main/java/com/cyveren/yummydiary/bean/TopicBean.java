/*
 * Fills content, appearance and image_url from result.topic by reflection; a missing result or
 * topic makes org.json throw before any field is set.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class TopicBean extends Bean {

	private static final long serialVersionUID = -2214736487691119401L;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		JSONObject topicObject = jsonObject.getJSONObject("topic");
		ReflectionFactory.fillProperty(topicObject, this);
	}

	public String content;
	public String appearance;
	public String image_url;
}
