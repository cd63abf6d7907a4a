/* Stand-in for QQ Connect's old API (com.tencent.tauth): answers on a worker thread, as the SDK's HTTP calls do.
   The open id is derived from the access token, so every token names one user; the profile is built from that
   id; shares and uploads are reported as done. A missing token or open id fails. */
package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentOpenAPI {
    static final long EXPIRES_IN = 7776000;
    private static final int ERROR_TOKEN = 100014;

    public static void openid(final String accessToken, final Callback cb) {
        answer(cb, accessToken, null, () -> new OpenId(openIdOf(accessToken)));
    }

    public static void userInfo(final String accessToken, String appId, final String openId, final Callback cb) {
        answer(cb, accessToken, openId, () -> new UserInfo(nickName(openId), ""));
    }

    public static void addShare(String accessToken, String appId, final String openId, final Bundle params, final Callback cb) {
        answer(cb, accessToken, openId, () -> new JSONObject().put("ret", 0).put("msg", "").put("share_id", UUID.randomUUID().toString()));
    }

    public static void uploadPic(String accessToken, String appId, final String openId, final Bundle params, final Callback cb) {
        if (params.getByteArray("picture") == null) {
            new Thread(() -> cb.onFail(-1, "picture is empty")).start();
            return;
        }
        answer(cb, accessToken, openId, () -> new JSONObject().put("ret", 0).put("msg", "").put("lloc", UUID.randomUUID().toString()));
    }

    private interface Answer {
        Object make() throws JSONException;
    }

    private static void answer(final Callback cb, final String accessToken, final String openId, final Answer answer) {
        new Thread(() -> {
            boolean signedIn = accessToken != null && accessToken.length() > 0
                    && (openId == null || openId.equals(openIdOf(accessToken)));
            if (!signedIn) {
                cb.onFail(ERROR_TOKEN, "token is invalid");
                return;
            }
            Object result;
            try {
                result = answer.make();
            } catch (JSONException e) {
                cb.onFail(-1, e.getMessage());
                return;
            }
            cb.onSuccess(result);
        }).start();
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    static String openIdOf(String accessToken) {
        return UUID.nameUUIDFromBytes(("openid:" + accessToken).getBytes()).toString().replace("-", "").toUpperCase();
    }

    static String nickName(String openId) {
        return "QQ用户" + openId.substring(0, 6);
    }
}
