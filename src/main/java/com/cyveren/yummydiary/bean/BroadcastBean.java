/*
 * Fills its public fields from result.broadcast through ReflectionFactory, then logs the toString
 * summary of text, type, content and remark.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class BroadcastBean extends Bean {
    private static final long serialVersionUID = -6725933155858124495L;
    public String remark;
    public int obliged;
    public String text;
    public String content;
    public String confirm;
    public String cancel;
    public int type;
    public String id;
    
    public boolean isConfirmed;
    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        ReflectionFactory.fillProperty(result.getJSONObject("result").getJSONObject("broadcast"), this);
        Logger.e(toString());
    }
    /**
     * Builds a multi-line summary that the parser logs right after filling the fields.
     */
    @Override
    public String toString() {
        return "text : "+text+" \n type : "+type+" \n content : "+content+" \nremark : "+remark;
    }
}
