/*
 * Parses a list of messages from the result object, filling one MessageBean per entry by
 * reflection. The array is read from "messages", or from "notices" when that key is missing.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageBeans extends Bean {

    private static final long serialVersionUID = -5576827149062914288L;

    /**
     * One message or notice entry, with fields copied by reflection from keys of the same names.
     */
    public static class MessageBean extends Bean {

        private static final long serialVersionUID = 3596327071310654942L;

        /** 消息id */
        public long id;
        public String object_id;
        /** 消息类型 */
        public int type_id;
        public String object_image_url;
        public String createdate;
        public int read_status;
        public String content;
        public int author_verified;
        public String avatar_url;
        public String user_id;

        /**
         * Multi-line summary of the main fields, suited to log output.
         */
        @Override
        public String toString() {
            return "id: "+id+" read_status: "+read_status+" type_id: "+type_id+" object_id : "+object_id +" create : "+createdate +"\navatar_url : "+avatar_url+"\n object_image_url : "+object_image_url;
        }
    }

    public ArrayList<MessageBean> messages = new ArrayList<MessageBeans.MessageBean>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        
        result = result.getJSONObject("result");
        JSONArray messagesJ;
        try {
            // If neither key is present, the exception from the "notices" lookup propagates out of
            // onParseJson.
            messagesJ = result.getJSONArray("messages");
        } catch (Exception e) {
            messagesJ = result.getJSONArray("notices");
        }
        for (int i = 0; i < messagesJ.length(); i++) {
            JSONObject json = messagesJ.getJSONObject(i);
            MessageBean message = (MessageBean) ReflectionFactory.create(json, MessageBean.class);
            messages.add(message);
        }

    }

}
