/* Stand-in for QQ Connect's new API (com.tencent.tauth): login answers on the main thread as a user who approves,
   with a new token whose open id TencentOpenAPI derives; the session is kept per app id for every instance.
   Shares are reported as sent (main thread); API requests answer on a worker thread from the session's user. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.open.HttpStatusException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final Map<String, String[]> SESSIONS = new HashMap<String, String[]>();
    private final String appId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** The session: { open id, access token, expiry in ms since the epoch }. */
    private String[] session() {
        synchronized (SESSIONS) {
            return SESSIONS.get(appId);
        }
    }

    public int login(Activity activity, String scope, final IUiListener l) {
        handler.post(() -> {
            String token = TencentOpenAPI.newToken();
            String openId = TencentOpenAPI.openIdOf(token);
            synchronized (SESSIONS) {
                SESSIONS.put(appId, new String[] {openId, token,
                        String.valueOf(System.currentTimeMillis() + TencentOpenAPI.EXPIRES_IN * 1000)});
            }
            try {
                l.onComplete(new JSONObject().put("ret", 0).put("openid", openId).put("access_token", token)
                        .put("expires_in", TencentOpenAPI.EXPIRES_IN));
            } catch (JSONException e) {
                l.onError(new UiError());
            }
        });
        return 0;
    }

    public void logout(Context context) {
        synchronized (SESSIONS) {
            SESSIONS.remove(appId);
        }
    }

    public boolean isSessionValid() {
        String[] s = session();
        return s != null && Long.parseLong(s[2]) > System.currentTimeMillis();
    }

    public boolean ready(Context context) {
        return isSessionValid();
    }

    public String getOpenId() {
        String[] s = session();
        return s == null ? null : s[0];
    }

    public String getAccessToken() {
        String[] s = session();
        return s == null ? null : s[1];
    }

    /** Expiry of the session in ms since the epoch. */
    public long getExpiresIn() {
        String[] s = session();
        return s == null ? 0 : Long.parseLong(s[2]);
    }

    /**
     * Activity and params are ignored: QQ and Qzone are never opened, and the listener always
     * hears ret 0 on the main thread, whereas the real SDK hands the share to QQ.
     */
    public void shareToQQ(Activity a, Bundle params, IUiListener l) {
        share(l);
    }

    public void shareToQzone(Activity a, Bundle params, IUiListener l) {
        share(l);
    }

    private void share(final IUiListener l) {
        handler.post(() -> {
            try {
                l.onComplete(new JSONObject().put("ret", 0));
            } catch (JSONException e) {
                l.onError(new UiError());
            }
        });
    }

    /**
     * Unlike the real SDK, which sends the call over HTTP, this stub ignores params and httpMethod
     * and answers only two graph paths; any other path fails with an HTTP 404 status exception.
     */
    public void requestAsync(final String graphPath, final Bundle params, String httpMethod, final IRequestListener l,
            final Object state) {
        new Thread(() -> {
            if (!isSessionValid()) {
                l.onHttpStatusException(new HttpStatusException("http status code error:401"), state);
                return;
            }
            try {
                JSONObject answer;
                if (graphPath.equals("user/get_simple_userinfo")) {
                    answer = new JSONObject().put("ret", 0).put("msg", "")
                            .put("nickname", TencentOpenAPI.nickName(getOpenId())).put("gender", "男")
                            .put("province", "").put("city", "").put("figureurl_qq_1", "").put("figureurl_qq_2", "");
                } else if (graphPath.equals("t/add_pic_t")) {
                    answer = new JSONObject().put("ret", 0).put("msg", "ok").put("data",
                            new JSONObject().put("id", UUID.randomUUID().toString()).put("time", System.currentTimeMillis() / 1000));
                } else {
                    l.onHttpStatusException(new HttpStatusException("http status code error:404"), state);
                    return;
                }
                l.onComplete(answer, state);
            } catch (JSONException e) {
                l.onJSONException(e, state);
            }
        }).start();
    }
}
