/*
 * Parses a list of comments, each with its author as a Users.UserBasic. It accepts the "comments"
 * array either at the top level or nested under "result".
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comments extends Bean {
    private static final long serialVersionUID = -1709192866216130672L;
    public ArrayList<Comment> comments = new ArrayList<Comment>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {

        JSONArray commentsArray = null;
        // The top-level array is tried first, and any exception switches to result.comments. If
        // both are missing, the second lookup's exception propagates to the caller.
        try {
            commentsArray = result.getJSONArray("comments");
        } catch (Exception e) {
            commentsArray = result.getJSONObject("result").getJSONArray("comments");
        }
        for (int i = 0; i < commentsArray.length(); i++) {
            JSONObject commentObj = commentsArray.getJSONObject(i);
            Comment comment = new Comment();
            comment.onParseJson(commentObj);
            comments.add(comment);
        }
    }

    /**
     * One comment. parent_id starts at 0 and changes only if the reflective fill supplies it.
     */
    public static class Comment extends Bean {
        private static final long serialVersionUID = -4279774313644189676L;
        public Users.UserBasic user;
        public int parent_id = 0;
        public int id;
        public int item_id;
        public int type;
        public String time;
        public String content;

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            // After the plain fields are filled, the nested "user" object is required and is
            // turned into a UserBasic by ReflectionFactory.create.
            ReflectionFactory.fillProperty(result, this);
            JSONObject userObj = result.getJSONObject("user");
            user = (Users.UserBasic) ReflectionFactory.create(userObj, Users.UserBasic.class);
        }
    }
}
