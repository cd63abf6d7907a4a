/*
 * Wraps the Weibo SDK's shared Weibo instance to post statuses, send invites, and read user,
 * friend and account data. setConfig loads the app key and secret from manifest meta-data into
 * static fields, and reqAccessToken passes them to the SDK again before it opens the authorization
 * dialog. updateStatus, invite, getUserInfo, getFriendsIds and getFriends first check
 * SinaWeibo.isTokenCorrect. If that check fails, they run reqAccessToken and, on success, resend
 * their request; an authorization failure goes to the caller's listener. Every request is handed
 * to an AsyncWeiboRunner with parameters that carry the app key as source, and those built by
 * getWeiboParameters also carry the current access token.
 */
package com.cyveren.social.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.AsyncWeiboRunner.RequestListener;
import com.weibo.net.DialogError;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.IOException;

import org.json.JSONObject;

public class WeiboHelper {

    /**
     * Filled by setConfig from the sina_weibo_key meta-data and read again by reqAccessToken, so
     * setConfig has to run before authorization for the SDK to receive the manifest key.
     */
    public static String CONSUMER_KEY = "";

    public static final String WEIBO_CAR_ACTIVITY_KEY = "weibo_car_activity";
    public static final String WEIBO_OAUTH_CALLBACK_KEY = "weibo_callback";

    /**
     * Filled by setConfig from the sina_weibo_secret meta-data; it is also the second argument of
     * the AccessToken built after authorization.
     */
    public static String CONSUMER_SECRET = "";
    /**
     * Single SDK instance shared by every request in this class; the consumer config, redirect URL
     * and authorization all act on it.
     */
    private static Weibo weibo = Weibo.getInstance();

    /**
     * Reads meta-data from the application's own manifest entry. If the package has no meta-data,
     * the bundle is null and the NullPointerException is swallowed, so the key and secret keep
     * their earlier values and the SDK stays unconfigured.
     */
    public static void setConfig(Context context) {

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            CONSUMER_KEY = "" + bundle.getString("sina_weibo_key");
            CONSUMER_SECRET = bundle.getString("sina_weibo_secret");

            weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
            // Installs an Oauth2AccessTokenHeader as the SDK's authorization handler; this line is
            // reached only when the meta-data was read without an exception.
            Utility.setAuthorization(new Oauth2AccessTokenHeader());
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
    }

    /**
     * Base parameters for calls that need a token: source is the app key held by the SDK, and
     * access_token is read from the Weibo instance's current token at call time, so it reflects
     * whatever token was last set on that instance.
     */
    public static WeiboParameters getWeiboParameters() {
        WeiboParameters weiboParameters = new WeiboParameters();
        weiboParameters.add("source", Weibo.getAppKey());
        weiboParameters.add("access_token", weibo.getAccessToken().getToken());
        return weiboParameters;
    }

    /**
     * Opens the SDK authorization dialog on the given activity. The callback gets onFailed for SDK
     * exceptions, dialog errors and cancel. An exception thrown while starting the dialog is
     * swallowed, and then neither callback method is called.
     */
    public static void reqAccessToken(final Activity context, final RequestTokenListener callBack) {

        try {
            // Pushes the current static key and secret into the SDK before each authorization
            // attempt.
            weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);

            weibo.setRedirectUrl("http://www.foodsite.example");

            weibo.authorize(context, new WeiboDialogListener() {
                public void onWeiboException(WeiboException arg0) {
                    callBack.onFailed();
                }

                public void onError(DialogError arg0) {
                    callBack.onFailed();
                }

                public void onComplete(Bundle values) {
                    // Token, expiry, uid and user name all come from the dialog's result bundle;
                    // expires_in is passed on as the string the dialog returned.
                    String token = values.getString("access_token");
                    String expires_in = values.getString("expires_in");

                    AccessToken accessToken = new AccessToken(token, CONSUMER_SECRET);
                    accessToken.setExpiresTime(expires_in);
                    SinaWeibo.setToken(accessToken);

                    // This uid becomes SinaWeibo.userId, which getFriends and the retry path of
                    // getUserInfo use as the uid parameter.
                    SinaWeibo.userId = values.getString("uid");
                    SinaWeibo.userNick = values.getString("userName");

                    // 授权成功，保存token 和 过期时间
                    SinaWeibo.saveToken(context);

                    // The follow and account requests are started before the caller hears of
                    // success, and their outcomes do not change which callback method runs.
                    followCyveren(context);

                    getUserAccount(context);

                    // Callers such as updateStatus, invite and the friend and user lookups resend
                    // their original request from here.
                    callBack.onCompleted();
                }

                public void onCancel() {
                    callBack.onFailed();
                }
            });
        } catch (Exception e1) {
        }
    }

    // Follows the app's official account; the result is ignored
    public static void followCyveren(Context context) {
        String url = "https://api.weibo.com/2/friendships/create.json";
        // Built with getWeiboParameters, so the follow is sent with the current access token; all
        // three listener methods are empty.
        WeiboParameters weiboParameters = getWeiboParameters();
        weiboParameters.add("uid", "YOUR_WEIBO_UID");
        weiboParameters.add("screen_name", "ExampleKitchen");
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(context, url, weiboParameters, "POST", new RequestListener() {

            public void onIOException(IOException arg0) {
            }

            public void onError(WeiboException arg0) {
            }

            public void onComplete(String arg0) {
            }
        });
    }

    /**
     * Posts the status through statuses/upload with the pic parameter set to the given file
     * string. The request goes to AsyncWeiboRunner, so the returned string is always empty and the
     * response reaches only the listener.
     */
    private static String upload(Context context, Weibo weibo, String source, String file, String status, RequestListener listener) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("pic", file);
        bundle.add("status", status);
        String rlt = "";
        String url = Weibo.SERVER + "statuses/upload.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(context, url, bundle, "POST", listener);
        return rlt;
    }

    /**
     * Same pattern as upload for a text-only status: only source and status are sent, with no
     * access_token parameter, and the return value is always empty.
     */
    private static String update(Context context, Weibo weibo, String source, String status, RequestListener listener) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("status", status);
        String rlt = "";
        String url = Weibo.SERVER + "statuses/update.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(context, url, bundle, "POST", listener);
        return rlt;
    }

    /**
     * Posts without a toast and without re-authorization. When isTokenCorrect is false nothing is
     * sent and the listener is never called. Any non-empty picPath goes to upload_url_text as a
     * URL; this method has no branch for local files.
     */
    public static void silenceUpdateStatus(Context context, String msg, String picPath, final RequestListener listener) {
        if (SinaWeibo.isTokenCorrect(context)) {
            if (picPath != null && picPath.length() > 0) {
                try {
                    upload_url_text(context, weibo, Weibo.getAppKey(), picPath, msg, listener);
                } catch (WeiboException e) {
                    Logger.w(e);
                    listener.onError(e);
                }
            } else {
                try {
                    update(context, weibo, Weibo.getAppKey(), msg, listener);
                } catch (WeiboException e) {
                    Logger.w(e);
                    listener.onError(e);
                }

            }
        }
    }

    /**
     * Sends the picture as a url parameter to statuses/upload_url_text. updateStatus uses it for
     * http and https paths, and silenceUpdateStatus uses it for every non-empty picPath.
     */
    private static String upload_url_text(Context context, Weibo weibo, String source, String file, String status, RequestListener listener) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("status", status);
        bundle.add("url", file);
        String rlt = "";
        String url = Weibo.SERVER + "statuses/upload_url_text.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(context, url, bundle, "POST", listener);
        return rlt;
    }

    public static void updateStatus(final Activity context, final String msg, final String picPath, final RequestListener listener) {

        if (SinaWeibo.isTokenCorrect(context)) {

            // The toast is posted to the UI thread so this method can also be called from another
            // thread.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "正在分享到新浪微博", Toast.LENGTH_SHORT).show();
                }
            });
            if (picPath != null && picPath.length() > 0) {
                try {

                    if (picPath.startsWith("http://") || picPath.startsWith("https://")) {

                        upload_url_text(context, weibo, Weibo.getAppKey(), picPath, msg, listener);
                    } else {
                        upload(context, weibo, Weibo.getAppKey(), picPath, msg, listener);
                    }

                } catch (WeiboException e) {
                    Logger.w(e);
                    listener.onError(e);
                }
            } else {
                try {
                    update(context, weibo, Weibo.getAppKey(), msg, listener);
                } catch (WeiboException e) {
                    Logger.w(e);
                }
            }

        } else {
            reqAccessToken(context, new RequestTokenListener() {

                public void onFailed() {
                    listener.onError(new WeiboException("授权失败"));
                }

                public void onCompleted() {
                    updateStatus(context, msg, picPath, listener);
                }
            });
        }
    }

    /**
     * Sends msg as an ordinary status update. The toast is shown before the token check, so after
     * an authorization the recursive call shows it a second time.
     */
    public static void invite(final Activity context, final String msg, final RequestListener listener) {

        context.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, "正在发送邀请", Toast.LENGTH_SHORT).show();
            }
        });
        if (SinaWeibo.isTokenCorrect(context)) {
            try {
                update(context, weibo, Weibo.getAppKey(), msg, listener);
            } catch (WeiboException e) {
                Logger.w(e);
            }
        } else {
            reqAccessToken(context, new RequestTokenListener() {

                public void onFailed() {
                    listener.onError(new WeiboException("授权失败"));
                }

                public void onCompleted() {
                    invite(context, msg, listener);
                }
            });
        }
    }

    /**
     * Fetches a profile from users/show and copies its name, gender and location into SinaWeibo
     * before saving. One RequestListener serves both the direct path and the path after
     * authorization.
     */
    public static void getUserInfo(final Activity context, final String userid, final RequestUserInfoListener listener) {

        final RequestListener requestListener = new RequestListener() {
            public void onIOException(IOException arg0) {
                listener.onFailed();
            }

            public void onError(WeiboException arg0) {
                listener.onFailed();
            }

            public void onComplete(String responseString) {
                // Gender "f" maps to "0" and any other value to "1". A JSON or reflection failure,
                // or a null gender, lands in the empty catch and skips the rest of the copying;
                // listener.onCompleted still gets the raw response.
                try {
                    UserMessage userMessage = (UserMessage) ReflectionFactory.create(new JSONObject(responseString), UserMessage.class);
                    SinaWeibo.userNick = userMessage.name;
                    SinaWeibo.gender = userMessage.gender.equals("f") ? "0" : "1";
                    SinaWeibo.location = userMessage.location;
                    SinaWeibo.saveToken(context);
                } catch (Exception e) {
                }
                listener.onCompleted(responseString);
            }
        };

        if (SinaWeibo.isTokenCorrect(context)) {
            WeiboParameters weiboParameters = WeiboHelper.getWeiboParameters();
            weiboParameters.add("uid", userid);
            AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
            weiboRunner.request(context, "https://api.weibo.com/2/users/show.json", weiboParameters, "GET", requestListener);
        } else {
            reqAccessToken(context, new RequestTokenListener() {

                public void onFailed() {
                    listener.onFailed();
                }

                public void onCompleted() {
                    WeiboParameters weiboParameters = WeiboHelper.getWeiboParameters();
                    // After authorization the uid comes from SinaWeibo.userId, which
                    // reqAccessToken has just set, not from the userid argument.
                    weiboParameters.add("uid", SinaWeibo.userId);
                    AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
                    weiboRunner.request(context, "https://api.weibo.com/2/users/show.json", weiboParameters, "GET", requestListener);
                }
            });
        }
    }

    /**
     * Requests friendships/friends/ids for userid and authorizes first when needed; unlike
     * getUserInfo, the retry here keeps the userid argument.
     */
    public static void getFriendsIds(final Activity context, final String userid, final RequestListener listener) {
        if (SinaWeibo.isTokenCorrect(context)) {
            WeiboParameters weiboParameters = WeiboHelper.getWeiboParameters();
            weiboParameters.add("uid", userid);
            AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
            weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends/ids.json", weiboParameters, "GET", listener);
        } else {
            reqAccessToken(context, new RequestTokenListener() {

                public void onFailed() {
                    listener.onError(new WeiboException("授权失败"));
                }

                public void onCompleted() {
                    WeiboParameters weiboParameters = WeiboHelper.getWeiboParameters();
                    weiboParameters.add("uid", userid);
                    AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
                    weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends/ids.json", weiboParameters, "GET", listener);
                }
            });
        }
    }

    /**
     * Outcome of reqAccessToken: onCompleted runs after the token is stored and saved; onFailed
     * runs on an SDK exception, a dialog error or a cancel.
     */
    public interface RequestTokenListener {
        public void onCompleted();

        public void onFailed();
    }

    /**
     * Used by getUserInfo; onCompleted gets the raw JSON response even when copying fields from it
     * failed.
     */
    public interface RequestUserInfoListener {
        public void onCompleted(String response);

        public void onFailed();
    }

    /**
     * Lists friends of SinaWeibo.userId with count set to 200; no uid is taken from the caller. If
     * authorization fails, the listener gets a WeiboException built without a message.
     */
    public static void getFriends(final Activity context, final RequestListener listener) {
        if (SinaWeibo.isTokenCorrect(context)) {
            Logger.e("----isTokenCorrect-----SinaWeibo.userId : " + SinaWeibo.userId);

            WeiboParameters weiboParameters = WeiboHelper.getWeiboParameters();
            weiboParameters.add("uid", SinaWeibo.userId);
            weiboParameters.add("count", "200");
            AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
            weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends.json", weiboParameters, "GET", listener);
        } else {
            reqAccessToken(context, new RequestTokenListener() {

                public void onFailed() {
                    listener.onError(new WeiboException());
                }

                public void onCompleted() {
                    Logger.e("----reqAccessToken-----SinaWeibo.userId : " + SinaWeibo.userId);

                    WeiboParameters weiboParameters = WeiboHelper.getWeiboParameters();
                    weiboParameters.add("uid", SinaWeibo.userId);
                    weiboParameters.add("count", "200");
                    AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
                    weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends.json", weiboParameters, "GET", listener);
                }
            });
        }
    }

    /**
     * Requests the account email endpoint with the current token. It is called from the success
     * path of reqAccessToken, and every outcome is only logged.
     */
    public static void getUserAccount(final Activity context) {

        WeiboParameters weiboParameters = WeiboHelper.getWeiboParameters();
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(context, "https://api.weibo.com/2/account/profile/email.json", weiboParameters, "GET", new RequestListener() {

            public void onIOException(IOException arg0) {
                Logger.w(arg0);
            }

            public void onError(WeiboException arg0) {
                Logger.w(arg0);
            }

            public void onComplete(String arg0) {
                Logger.e("response : " + arg0);
            }
        });
    }
}
