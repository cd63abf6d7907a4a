/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): answers the Weibo API calls the app makes, on a worker thread
   as the SDK does, from the account the access token names (tokens are "<uid>.<random hex>"; another token is
   mapped to a user id by its hash). Profiles are built from user ids; follows are kept in memory; a status is
   reported as posted by the token's user. */
package com.weibo.net;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {
    /**
     * Follow lists live only in this process's memory, keyed by user id, so they start empty again
     * after a restart, unlike the server's.
     */
    private static final Map<String, Set<String>> FOLLOWS = new HashMap<String, Set<String>>();
    private static final AtomicLong STATUS_IDS = new AtomicLong(3500000000000000L);
    private final Weibo weibo;

    public AsyncWeiboRunner(Weibo weibo) {
        this.weibo = weibo;
    }

    public void request(Context context, final String url, final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        new Thread(() -> {
            String response;
            try {
                response = answer(url, params, httpMethod);
            } catch (WeiboException e) {
                listener.onError(e);
                return;
            } catch (JSONException e) {
                listener.onIOException(new IOException(e.getMessage()));
                return;
            }
            listener.onComplete(response);
        }).start();
    }

    private String answer(String url, WeiboParameters params, String httpMethod) throws WeiboException, JSONException {
        String token = params.get("access_token");
        if (token == null && weibo.getAccessToken() != null) {
            token = weibo.getAccessToken().getToken();
        }
        if (token == null || token.length() == 0) {
            throw new WeiboException("21301: auth faild");
        }
        String me = uidOf(token);
        int api = url.indexOf("/2/");
        String path = api < 0 ? "" : httpMethod + " " + url.substring(api + 3);
        String uid = params.get("uid") == null || params.get("uid").length() == 0 ? me : params.get("uid");
        if (path.equals("GET users/show.json")) {
            return user(uid).toString();
        } else if (path.equals("GET account/profile/email.json")) {
            return new JSONArray().put(new JSONObject().put("email", "u" + me + "@weibo.example")).toString();
        } else if (path.equals("GET friendships/friends.json") || path.equals("GET friendships/friends/ids.json")) {
            JSONArray users = new JSONArray();
            JSONArray ids = new JSONArray();
            for (String id : follows(uid)) {
                users.put(user(id));
                ids.put(id);
            }
            return new JSONObject().put(path.endsWith("ids.json") ? "ids" : "users", path.endsWith("ids.json") ? ids : users)
                    .put("next_cursor", 0).put("previous_cursor", 0).put("total_number", ids.length()).toString();
        } else if (path.equals("POST friendships/create.json")) {
            if (uid.equals(me)) {
                throw new WeiboException("20522: not followed");
            }
            follows(me).add(uid);
            return user(uid).toString();
        } else if (path.startsWith("POST statuses/")) {
            String text = params.get("status");
            if (text == null || text.length() == 0) {
                throw new WeiboException("10016: miss required parameter (status)");
            }
            JSONObject status = new JSONObject().put("idstr", String.valueOf(STATUS_IDS.incrementAndGet()))
                    .put("created_at", new java.util.Date().toString()).put("text", text).put("user", user(me));
            if (path.equals("POST statuses/upload.json")) {
                // The picture file is only checked to exist, never uploaded; its path is echoed
                // back as original_pic.
                if (params.get("pic") == null || !new File(params.get("pic")).isFile()) {
                    throw new WeiboException("20006: image size too large or not found");
                }
                status.put("original_pic", params.get("pic"));
            } else if (path.equals("POST statuses/upload_url_text.json")) {
                status.put("original_pic", params.get("url"));
            } else if (!path.equals("POST statuses/update.json")) {
                throw new WeiboException("10014: request api not found");
            }
            return status.toString();
        }
        throw new WeiboException("10014: request api not found");
    }

    private static Set<String> follows(String uid) {
        synchronized (FOLLOWS) {
            Set<String> set = FOLLOWS.get(uid);
            if (set == null) {
                set = java.util.Collections.synchronizedSet(new LinkedHashSet<String>());
                FOLLOWS.put(uid, set);
            }
            return set;
        }
    }

    static String uidOf(String token) {
        int dot = token.indexOf('.');
        if (dot > 0 && token.substring(0, dot).matches("\\d+")) {
            return token.substring(0, dot);
        }
        return String.valueOf(1000000000L + (token.hashCode() & 0x7fffffff));
    }

    static String screenName(String uid) {
        return "微博用户" + uid;
    }

    private static JSONObject user(String uid) throws JSONException {
        return new JSONObject().put("id", uid).put("idstr", uid).put("screen_name", screenName(uid))
                .put("name", screenName(uid)).put("gender", (uid.charAt(uid.length() - 1) - '0') % 2 == 0 ? "f" : "m")
                .put("location", "").put("description", "");
    }

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onError(WeiboException e);
    }
}
