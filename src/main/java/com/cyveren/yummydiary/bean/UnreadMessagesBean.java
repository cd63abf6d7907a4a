/*
 * Reads an unread-message summary from result: unread_count, message_type, one MessageBean built
 * from message, and an optional unread_detail list of count and type pairs. The first three keys
 * are required and throw if absent. Any failure while reading the detail list is logged and
 * swallowed.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.MessageBeans.MessageBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnreadMessagesBean extends Bean {

	private static final long serialVersionUID = 3508881983847625856L;

	public MessageBean message;
	public int unread_count;
	public int message_type;
	public ArrayList<UnreadDetail> unread_detail = new ArrayList<UnreadMessagesBean.UnreadDetail>();
	/**
	 * Parsing never touches this field; every new instance starts at false.
	 */
	public boolean hasShown = false;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject obj = result.getJSONObject("result");
		unread_count = obj.getInt("unread_count");
		message_type = obj.getInt("message_type");
		JSONObject messageObj = obj.getJSONObject("message");
		message = (MessageBean) ReflectionFactory.create(messageObj, MessageBeans.MessageBean.class);
		// Guarded so that a missing or malformed unread_detail keeps the fields already read.
		// Entries added before a failing element stay in the list.
		try {
			JSONArray unreadDetailsArray = obj.getJSONArray("unread_detail");
			for (int i = 0; i < unreadDetailsArray.length(); i++) {
				UnreadDetail detail = (UnreadDetail) ReflectionFactory.create(unreadDetailsArray.getJSONObject(i), UnreadDetail.class);
				unread_detail.add(detail);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public static class UnreadDetail extends Bean {
		private static final long serialVersionUID = -2377211008624145622L;

		public int count;
		public int type;
	}
}
