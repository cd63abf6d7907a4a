/*
 * Parses a reply whose "result" object holds two arrays, "apks" and "promo_apks", into two lists
 * of ApkBean. Each array element wraps its data in an "apk" object, and each ApkBean is built with
 * ReflectionFactory.create.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkBeanList extends Bean {
    private static final long serialVersionUID = -9128199829381161273L;

    public ArrayList<ApkBean> beans = new ArrayList<ApkBean>();
    public ArrayList<ApkBean> promoBeans = new ArrayList<ApkBean>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        // Both arrays are required. If "promo_apks" is missing, getJSONArray throws after beans
        // has already been filled.
        JSONArray array = result.getJSONObject("result").getJSONArray("apks");
        for (int i = 0; i < array.length(); i++) {
            ApkBean bean = (ApkBean) ReflectionFactory.create(array.getJSONObject(i).getJSONObject("apk"), ApkBean.class);
            beans.add(bean);
        }
        JSONArray promoAarray = result.getJSONObject("result").getJSONArray("promo_apks");
        for (int i = 0; i < promoAarray.length(); i++) {
            ApkBean bean = (ApkBean) ReflectionFactory.create(promoAarray.getJSONObject(i).getJSONObject("apk"), ApkBean.class);
            promoBeans.add(bean);
        }
    }

    /**
     * Describes one downloadable app entry whose public fields are matched to JSON keys by
     * ReflectionFactory.
     */
    public static class ApkBean extends Bean {
        private static final long serialVersionUID = 738723674599901613L;

        public String name;
        public String title;
        public String content;
        public String icon;
        public String vendor;
        public int client;
        public String version;
        public String download_url;
        public String app_open_url;

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            // Reads the fields from a nested "result" object. Any exception, including a missing
            // "result", is swallowed, so the fields keep their defaults.
            try {
                ReflectionFactory.fillProperty(result.getJSONObject("result"), this);
            } catch (Exception e) {
            }
        }

    }
}
