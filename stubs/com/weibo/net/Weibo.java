/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): authorize() answers on the main thread as a user who
   approves, with a new user id and a token "<uid>.<random hex>" that the API stand-in (AsyncWeiboRunner) maps
   back to that id; the token becomes this instance's access token. */
package com.weibo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class Weibo {
    public static String SERVER = "https://api.weibo.com/2/";
    private static final String EXPIRES_IN = "2592000";
    private static Weibo instance;
    private static String appKey = "";
    private String redirectUrl;
    private Token accessToken;

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    public static String getAppKey() {
        return appKey;
    }

    public void setupConsumerConfig(String consumerKey, String consumerSecret) {
        appKey = consumerKey;
    }

    public void setRedirectUrl(String url) {
        redirectUrl = url;
    }

    public void authorize(Activity activity, final WeiboDialogListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (redirectUrl == null) {
                listener.onWeiboException(new WeiboException("redirect_uri_mismatch"));
                return;
            }
            String uid = String.valueOf(ThreadLocalRandom.current().nextLong(1000000000L, 9999999999L));
            String token = uid + "." + UUID.randomUUID().toString().replace("-", "");
            AccessToken approved = new AccessToken(token, "");
            approved.setExpiresTime(EXPIRES_IN);
            accessToken = approved;
            Bundle values = new Bundle();
            values.putString("access_token", token);
            values.putString("expires_in", EXPIRES_IN);
            values.putString("uid", uid);
            values.putString("userName", AsyncWeiboRunner.screenName(uid));
            listener.onComplete(values);
        });
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(Token token) {
        accessToken = token;
    }

    /** The stand-in signs in without the Weibo client, so no activity result belongs to it. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
