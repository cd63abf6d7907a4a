/*
 * Parses result.users into NoteWorthyUser beans, each combining a user object, a relationship
 * value and that user's diaries. The user fields come from the nested "user" object by reflection,
 * while relationship and diaries are read beside it.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteWorthyUsers extends Bean {

    private static final long serialVersionUID = 8630055336080001806L;

    /**
     * A user bean extended with the diaries returned alongside that user.
     */
    public static class NoteWorthyUser extends Users.UserBasic {

        private static final long serialVersionUID = -6546739370654008926L;

        public ArrayList<Diaries.DiaryBasic> diaries = new ArrayList<Diaries.DiaryBasic>();

    }

    public ArrayList<NoteWorthyUser> users = new ArrayList<NoteWorthyUsers.NoteWorthyUser>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        result = result.getJSONObject("result");
        JSONArray array = result.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            NoteWorthyUser user = new NoteWorthyUser();
            JSONObject obj = array.getJSONObject(i);
            ReflectionFactory.fillProperty(obj.getJSONObject("user"), user);
            // relationship sits beside "user" in each entry, not inside it, so reflection on the
            // user object would not fill it.
            user.relationship = obj.getInt("relationship");
            
            JSONArray diariesArray = obj.getJSONArray("diaries");
            for (int j = 0; j < diariesArray.length(); j++) {
                JSONObject diaryObj = diariesArray.getJSONObject(j);
                Diaries.DiaryBasic diary = new Diaries.DiaryBasic();
                // Unlike the list parsers in Diaries, these diaries are kept even when no images
                // remain after parsing.
                diary.onParseJson(diaryObj);
                user.diaries.add(diary);
            }
            users.add(user);
        }
    }
}
