/*
 * Holds a single comment tag, unwrapping a "result" object when present and filling the fields by
 * reflection from matching JSON keys.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class DiaryCommentTagBean extends Bean {
    private static final long serialVersionUID = 6724870635373280486L;
    public String t;
    public int d;
    public int x;
    public int y;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        
        result = result.has("result") ? result.getJSONObject("result") : result;
        ReflectionFactory.fillProperty(result, this);
        
    }
    
}
