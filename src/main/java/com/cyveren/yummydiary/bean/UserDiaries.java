/*
 * Parses result.grouped_diaries into UserDiary groups. Each group holds date and city_names
 * strings, its DiaryBasic entries parsed one by one, and a flat list of every image from those
 * entries. Groups, diaries and images all keep their array order.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Diaries.DiaryBasic;
import com.cyveren.yummydiary.bean.Diaries.DiaryImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDiaries extends Bean {

	private static final long serialVersionUID = 2085955047659469085L;

	public ArrayList<UserDiary> userdiries=new ArrayList<UserDiaries.UserDiary>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		JSONArray diaryArray = jsonObject.getJSONArray("grouped_diaries");
		for (int i = 0; i < diaryArray.length(); i++) {
			UserDiary userDiary=new UserDiary();
			JSONObject diaryObject = diaryArray.getJSONObject(i);
			// date and city_names are required strings. A group missing either one throws and
			// stops the whole parse, dropping that group and all later ones.
			userDiary.date=diaryObject.getString("date");
			userDiary.city_names=diaryObject.getString("city_names");
			JSONArray array = diaryObject.getJSONArray("diaries");
			for (int j = 0; j < array.length(); j++) {
				JSONObject object=array.getJSONObject(j);
				DiaryBasic diaryBasic=new DiaryBasic();
				// Each diary element goes straight to DiaryBasic.onParseJson, so its shape must
				// match what that parser reads.
				diaryBasic.onParseJson(object);
				userDiary.diaries.add(diaryBasic);
			}
			// Runs only after every diary in the group is parsed. For example, diaries with 2 and
			// 3 images give the group 5 images, with the first diary's images first.
			for (int j = 0; j < userDiary.diaries.size(); j++) {
				DiaryBasic diaryBasic=userDiary.diaries.get(j);
				userDiary.images.addAll(diaryBasic.images);
			}
			userdiries.add(userDiary);
		}
	}
	
	public static class UserDiary extends Bean{

		private static final long serialVersionUID = 7549856240503141312L;
	
		public String date;
		public String city_names;
		public ArrayList<DiaryBasic> diaries = new ArrayList<Diaries.DiaryBasic>();
		public ArrayList<DiaryImage> images = new ArrayList<Diaries.DiaryImage>();

	}
}
