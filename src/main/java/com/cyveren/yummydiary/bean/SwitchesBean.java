/*
 * Reads result.switches into a list of SwitchBean. Each array element is parsed on its own and
 * stores its integer type and switch values.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchesBean extends Bean {

    private static final long serialVersionUID = -8343777532167029323L;

    public ArrayList<SwitchBean> switches = new ArrayList<SwitchBean>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject object = result.getJSONObject("result");
        JSONArray switchArray = object.getJSONArray("switches");
        for (int i = 0; i < switchArray.length(); i++) {
            JSONObject jsonObject = switchArray.getJSONObject(i);
            SwitchBean switchBean = new SwitchBean();
            // Calls the child's parser directly with the bare element, since SwitchBean reads type
            // and switch at the top level, not under result.
            switchBean.onParseJson(jsonObject);
            switches.add(switchBean);
        }
    }

    public static class SwitchBean extends Bean {

        private static final long serialVersionUID = 6429843441111035495L;
        public int type;
        public int switchset;

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            type = result.getInt("type");
            // The JSON key is switch, a Java keyword, so the value goes into the field switchset.
            switchset = result.getInt("switch");
        }
    }
}
