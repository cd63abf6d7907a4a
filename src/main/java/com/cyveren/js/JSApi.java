/*
 * Bridges a page in a WebView with native features of the host activity. The page sends JSON
 * messages to parseMessage, which dispatches each "call" by its "func" name to handlers for
 * logging, shake detection, Weibo, QZone and WX sharing, launching recipe screens, login, user and
 * device info, back-key control and toasts. Handlers answer through onJSCallback, which tags the
 * reply with the caller's callback_id and posts a javascript: URL calling
 * CyverenJSBridge._handleMessageFromCyveren through the shared Handler. onJSEvent pushes events
 * the page did not ask for in the same way. Several answers are deferred: login waits for a
 * broadcast, Weibo and QZone shares may wait for authorization, and shake waits for the detector.
 * The host must forward activity results, back-key events and key checks through onActivityResult,
 * onEvent and pressKeyEnable, and call free when it is finished.
 */
package com.cyveren.js;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.WeiboOAuthObject;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.yummydiary.LoginActivity;
import com.cyveren.yummydiary.OAuthWebActivity;
import com.cyveren.yummydiary.WebViewActivity;
import com.cyveren.yummydiary.common.ShakeDetector;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.http.Callback;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSApi {
    /**
     * Reply keys used by the share handlers; errorCode 0 reports success, and 1 reports a
     * cancelled authorization or a cancelled WX share.
     */
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MESSAGE = "errorMsg";
    private WebViewActivity activity;
    ShakeDetector shake;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object; every message to the WebView goes through it, and free drops whatever is
     * still queued.
     */
    Handler handler = new Handler();
    /**
     * Set by startShake and cleared on the first shake, so each startShake yields at most one
     * shake answer.
     */
    private Boolean isShaking = false;
    private ShakeDetector.OnShakeListener shakeListener;
    /**
     * Delay in milliseconds before the shake answer is sent; starts at 0 and keeps its value
     * across later startShake calls until a new positive delay arrives.
     */
    private long timeout = 0;
    private String callbackId;
    /**
     * Remembered when login has to open LoginActivity, so the login broadcast receiver knows which
     * page call to answer.
     */
    private String loginCallbackId;
    /**
     * Remembered before Weibo authorization starts, so onActivityResult can answer that call when
     * authorization is refused.
     */
    private String weiboCallbackId;
    private IWXAPI wxApI;
    private WeiboOAuthObject weiboOAuthObject;
    private QZone qZone;
    private WebView webView;
    /**
     * Back-key switch per page, keyed by the WebView URL current when setBackKeyEnable arrived; a
     * URL with no entry counts as enabled.
     */
    private HashMap<String, Boolean> pressKeyEnableMap = new HashMap<>();
    private BroadcastReceiver loginReceiver;

    public static final int EVENT_BACK_KEY_PRESSED = 0;

    public JSApi(WebViewActivity activity, WebView webView) {
        this.activity = activity;
        wxApI = WXAPIFactory.createWXAPI(this.activity.getApplicationContext(), "YOUR_WX_APP_ID");
        qZone = QZone.getInstance(activity);
        weiboOAuthObject = new WeiboOAuthObject(this.activity.getApplicationContext());
        this.webView = webView;

        // Acts only while a shake is pending; the object is cast to String and used as the
        // callback id, so it is expected to be the id that startShake handed to the detector.
        shakeListener = new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(Object obj) {
                synchronized (isShaking) {
                    if (isShaking) {
                        isShaking = false;
                        shake.stop();
                        notifyShake((String) obj);
                    }
                }
            }
        };

        shake = new ShakeDetector(this.activity.getApplicationContext());
        shake.registerOnShakeListener(shakeListener);

        // Answers the stored login call with the id, nick and photo that UserInfo holds when the
        // broadcast arrives.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onJSCallback(loginCallbackId, new JSONObject().put("result", true).put("id", UserInfo.getInstance(JSApi.this.activity).userid).put("nick", UserInfo.getInstance(JSApi.this.activity).nick).put("photo", UserInfo.getInstance(JSApi.this.activity).userPhoto));
                } catch (JSONException e) {
                    Logger.w(e);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyveren.yummydiary.Intent.USER_LOG_IN");
        // Registered on the activity for the whole life of this object; free is what unregisters
        // it.
        activity.registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * 接收来自JS的消息
     */
    public void parseMessage(JSONObject json) throws JSONException {
        // Each of the four keys is required: getString and getJSONObject throw JSONException when
        // a key is absent, so such a message is rejected before dispatch and the exception reaches
        // the caller. "params" must be an object even for calls that take none.
        String msgType = json.getString("msg_type");
        String funcName = json.getString("func");
        String callbackId = json.getString("callback_id");
        JSONObject paramObj = json.getJSONObject("params");

        // Overwritten by every incoming message; the handlers below use the local callbackId
        // instead.
        this.callbackId = callbackId;

        // Only "call" messages are handled; any other msg_type, or an unknown func, is ignored and
        // gets no answer.
        if (msgType.equals("call")) {
            if (funcName.equals("log")) {
                Logger.e("JS Log : " + paramObj.getString("msg"));
            } else if (funcName.equals("startShake")) {
                try {
                    // The delay comes as a string of seconds, e.g. "3" becomes 3000 ms in
                    // setShakeTimeout; if it is missing or not a number the error is logged and
                    // the shake still starts with the earlier timeout.
                    int delay = Integer.parseInt(paramObj.getString("delay"));
                    setShakeTimeout(delay);
                } catch (Exception e) {
                    Logger.w(e);
                }
                startShake(callbackId);
            } else if (funcName.equals("shareWeibo")) {
                // In this and the following branches a missing parameter throws before the handler
                // runs; the exception is only logged, so the page gets no answer for that call.
                try {
                    String content = paramObj.getString("content");
                    String imgUrl = paramObj.getString("img_url");
                    shareToSinaWeibo(content, imgUrl, callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("shareQZone")) {
                try {
                    String content = paramObj.getString("content");
                    String srcUrl = paramObj.getString("src_url");
                    String imgUrl = paramObj.getString("img_url");
                    shareToQZone(content, imgUrl, srcUrl, callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("shareWX")) {
                try {
                    String content = paramObj.getString("content");
                    String imgUrl = paramObj.getString("img_url");
                    shareToWXFriend(content, imgUrl, callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("shareWXTimeline")) {
                try {
                    String content = paramObj.getString("content");
                    String imgUrl = paramObj.getString("img_url");
                    shareToWXTimeline(content, imgUrl, callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("showRecipe")) {
                try {
                    String recipeId = paramObj.getString("recipeId");
                    showRecipe(recipeId, callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("pubDish")) {
                try {
                    String recipeId = paramObj.getString("recipeId");
                    String recipeTitle = paramObj.getString("recipeTitle");
                    pubDish(recipeId, recipeTitle, callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("getUserInfo")) {
                try {
                    getUserInfo(callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("login")) {
                try {
                    login(callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("getDevice")) {
                try {
                    getDevice(callbackId);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("setBackKeyEnable")) {
                try {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, such as "yes", disables the back key for the current page.
                    String enable = paramObj.getString("enable");
                    boolean pressKeyEnable = Boolean.parseBoolean(enable);
                    pressKeyEnableMap.put(webView.getUrl(), pressKeyEnable);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (funcName.equals("toast")) {
                try {
                    String msg = paramObj.getString("msg");
                    // Empty messages produce no toast.
                    if (!Tools.isEmptyString(msg)) {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        }
    }

    /**
     * Example: after setBackKeyEnable with "false" on page A this returns false while A is shown;
     * after navigating to page B the lookup finds no entry and returns true.
     */
    public boolean pressKeyEnable() {
        Boolean enable = pressKeyEnableMap.get(webView.getUrl());
        return enable == null || enable;
    }

    /**
     * Only the back-key type is forwarded, as event "backKeyPressed" with no params; the object
     * argument is not read.
     */
    public void onEvent(int type, Object object) {
        if (type == EVENT_BACK_KEY_PRESSED) {
            try {
                onJSEvent("backKeyPressed", null);
            } catch (JSONException e) {
                Logger.w(e);
            }
        }
    }

    /**
     * js的回调消息
     */
    private void onJSCallback(String callbackId, JSONObject params) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg_type", "callback");
        // String concatenation makes the id a string value; a null id is sent as the text "null".
        jsonObject.put("callback_id", "" + callbackId);
        if (params != null) {
            jsonObject.put("params", params);
        }

        Logger.e("Message : " + jsonObject.toString());

        // The WebView is touched only on the Handler's thread, which lets answers produced on
        // other threads, such as share callbacks, reach the page. The JSON text is inlined as an
        // object literal argument of the bridge call.
        handler.post(new Runnable() {
            public void run() {
                try {
                    webView.loadUrl("javascript:CyverenJSBridge._handleMessageFromCyveren(" + jsonObject.toString() + ")");
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
    }

    /**
     * 向js发送事件消息
     */
    private void onJSEvent(String eventId, JSONObject params) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg_type", "event");
        jsonObject.put("event_id", eventId);
        if (params != null) {
            jsonObject.put("params", params);
        }

        Logger.e("Message : " + jsonObject.toString());

        handler.post(new Runnable() {
            public void run() {
                // Unlike onJSCallback, a failure in loadUrl here is not caught.
                webView.loadUrl("javascript:CyverenJSBridge._handleMessageFromCyveren(" + jsonObject.toString() + ")");
            }
        });
    }

    /**
     * 摇一摇
     */
    private void setShakeTimeout(int timeout) {
        // Zero or negative delays are ignored and the previous value stays; e.g. 5 seconds is
        // stored as 5000 ms.
        if (timeout > 0) {
            this.timeout = timeout * 1000;
        }
    }

    private void startShake(String callbackId) {
        // The callback id is handed to the detector before the flag is raised; the listener
        // ignores shakes until the flag is true.
        shake.start(callbackId);
        isShaking = true;
    }

    private void stopShake() {
        isShaking = false;
        shake.stop();
    }

    /**
     * Stops detection, then answers after the stored delay; note the result is the string "true",
     * not a boolean, unlike the other handlers.
     */
    private void notifyShake(final String callbackId) {
        stopShake();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onJSCallback(callbackId, new JSONObject().put("result", "true"));
                } catch (JSONException e) {
                    Logger.w(e);
                }
            }
        }, timeout > 0 ? timeout : 0);
    }

    private void login(String callbackId) {
        // When already logged in the page is answered at once; otherwise the id is stored and
        // LoginActivity is opened, and the answer comes from loginReceiver when the login
        // broadcast arrives, not from onActivityResult.
        if (UserInfo.getInstance(activity).hasLogin()) {
            try {
                onJSCallback(callbackId, new JSONObject().put("result", true).put("id", UserInfo.getInstance(activity).userid).put("nick", UserInfo.getInstance(activity).nick).put("photo", UserInfo.getInstance(activity).userPhoto));
            } catch (JSONException e) {
                Logger.w(e);
            }
        } else {
            loginCallbackId = callbackId;
            Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
            activity.startActivityForResult(intent, 12345);
        }
    }

    /**
     * Copies each name/value pair of the request header Param into a flat JSON object; if a name
     * occurs twice the later value overwrites the earlier one. Any failure is answered with result
     * false instead.
     */
    private void getDevice(String callbackId) {
        Param param = CyverenWebAPI.getHeader(activity);
        ArrayList<NameValuePair> nv = param.toList();

        try {
            JSONObject jsonObject = new JSONObject();

            int size = nv.size();
            for (int i = 0; i < size; i++) {
                NameValuePair nameValue = nv.get(i);
                String key = nameValue.getName();
                String value = nameValue.getValue();

                jsonObject.put(key, value);
            }

            onJSCallback(callbackId, jsonObject);
        } catch (Exception e) {
            Logger.w(e);
            try {
                onJSCallback(callbackId, new JSONObject().put("result", false));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Reads the UserInfo fields without checking hasLogin, so the page gets result true and
     * whatever values UserInfo currently holds.
     */
    private void getUserInfo(String callbackId) {
        try {
            onJSCallback(callbackId, new JSONObject().put("result", true).put("id", UserInfo.getInstance(activity).userid).put("nick", UserInfo.getInstance(activity).nick).put("photo", UserInfo.getInstance(activity).userPhoto));
        } catch (Exception e) {
            Logger.w(e);
            try {
                onJSCallback(callbackId, new JSONObject().put("result", false));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Launches an explicit component in another package; if it cannot be started, startActivity
     * throws, the exception is caught and the page gets result false. Result true only means the
     * launch was issued.
     */
    private void showRecipe(String recipeId, String callbackId) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            ComponentName name = new ComponentName("com.cyveren.recipe", "com.cyveren.recipe.SGYYEntryActivity");
            i.setComponent(name);
            i.putExtra("recipe_id", recipeId);
            activity.startActivity(i);
            onJSCallback(callbackId, new JSONObject().put("result", true));
        } catch (Exception e) {
            Logger.w(e);
            try {
                onJSCallback(callbackId, new JSONObject().put("result", false));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Same launch and answer pattern as showRecipe, targeting a different component and also
     * passing the recipe title.
     */
    private void pubDish(String recipeId, String title, String callbackId) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            ComponentName name = new ComponentName("com.cyveren.recipe", "com.cyveren.recipe.CreateDishActivity");
            i.setComponent(name);
            i.putExtra("recipe_id", recipeId);
            i.putExtra("recipe_title", title);
            activity.startActivity(i);
            onJSCallback(callbackId, new JSONObject().put("result", true));
        } catch (Exception e) {
            Logger.w(e);
            try {
                onJSCallback(callbackId, new JSONObject().put("result", false));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 分享微博
     */
    private void shareToSinaWeibo(final String content, final String image, final String callbackId) {
        // With no valid session the callback id is stored for onActivityResult and authorization
        // starts; the upload and the success answer run in the task given to startAuth, which
        // onActivityResult triggers through runAuthorizeCallbackTask.
        if (!weiboOAuthObject.isSessionKeyValid(activity.getApplicationContext())) {
            weiboCallbackId = callbackId;
            weiboOAuthObject.startAuth(activity, OAuthWebActivity.class, new Runnable() {
                @Override
                public void run() {
                    weiboOAuthObject.uploadPicUrl(activity.getApplicationContext(), content, image);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onJSCallback(callbackId, new JSONObject().put(ERROR_CODE, 0).put(ERROR_MESSAGE, ""));
                            } catch (JSONException e) {
                                Logger.w(e);
                            }
                        }
                    });
                }
            });
        } else {
            // With a valid session the upload runs on its own thread and the success answer is
            // posted at once, so errorCode 0 is reported without waiting for the upload outcome.
            new Thread() {
                @Override
                public void run() {
                    weiboOAuthObject.uploadPicUrl(activity.getApplicationContext(), content, image);
                }
            }.start();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onJSCallback(callbackId, new JSONObject().put(ERROR_CODE, 0).put(ERROR_MESSAGE, ""));
                    } catch (JSONException e) {
                        Logger.w(e);
                    }
                }
            });
        }
    }

    private void shareToQZone(final String content, final String image, final String sourceUrl, final String callbackId) {
        final QZone qzone = QZone.getInstance(activity);
        // Read on the calling thread before any authorization, so the share uses the activity
        // title as it was when the call arrived, or a fixed default when that title is empty.
        final String titleString = activity.getTitle().toString();
        // Success shows a toast on the Handler's thread; failure is ignored, since the page has
        // already been answered by shareAndAnswer.
        final Callback callback = new Callback() {
            @Override
            public void onSuccess(Object arg0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFail(int arg0, String arg1) {

            }
        };

        // Shares, then answers the page; at once when authorised, else once authorisation completes.
        final Runnable shareAndAnswer = new Runnable() {
            @Override
            public void run() {
                // The page is answered with errorCode 0 right after share is called, without
                // waiting for the result that reaches the callback.
                qzone.share(Tools.isEmptyString(titleString) ? "美食日记" : titleString, sourceUrl, "", content, image, callback);
                try {
                    JSONObject object = new JSONObject();
                    object.put(ERROR_CODE, 0);
                    object.put(ERROR_MESSAGE, "");
                    onJSCallback(callbackId, object);
                } catch (JSONException e) {
                    Logger.w(e);
                }
            }
        };

        // Without the needed authorization, a refusal answers errorCode 1 and completion runs the
        // same share and answer as the authorized path.
        if (!qzone.satisfyConditions()) {
            qzone.auth(new QZone.OAuthListener() {
                @Override
                public void onFailed() {
                    try {
                        JSONObject object = new JSONObject();
                        object.put(ERROR_CODE, 1);
                        object.put(ERROR_MESSAGE, "取消授权");
                        onJSCallback(callbackId, object);
                    } catch (JSONException e) {
                        Logger.w(e);
                    }
                }

                @Override
                public void onCompelete() {
                    shareAndAnswer.run();
                }
            });
        } else {
            shareAndAnswer.run();
        }
    }

    private void shareToWXFriend(final String content, final String image, final String callbackId) {
        // Passes 0 where shareToWXTimeline passes 1; otherwise the two handlers behave the same.
        WXHelper.sendWebImage(activity.getApplicationContext(), wxApI, content, image, 0, new WXHelper.OnRespListener() {
            @Override
            public void onResp(int errace, String error) {
                try {
                    JSONObject object = new JSONObject();
                    // -2: user cancelled
                    object.put(ERROR_CODE, errace == -2 ? 1 : 0);
                    // A null message from WX is sent as an empty string so the reply always
                    // carries errorMsg.
                    object.put(ERROR_MESSAGE, null == error ? "" : error);
                    onJSCallback(callbackId, object);
                } catch (JSONException e) {
                    Logger.w(e);
                }
            }
        });
    }

    private void shareToWXTimeline(final String content, final String image, final String callbackId) {
        // Only response code -2 maps to errorCode 1; every other code, including other failures,
        // is reported as 0.
        WXHelper.sendWebImage(activity.getApplicationContext(), wxApI, content, image, 1, new WXHelper.OnRespListener() {
            @Override
            public void onResp(int errace, String error) {
                try {
                    JSONObject object = new JSONObject();
                    // -2: user cancelled
                    object.put(ERROR_CODE, errace == -2 ? 1 : 0);
                    object.put(ERROR_MESSAGE, null == error ? "" : error);
                    onJSCallback(callbackId, object);
                } catch (JSONException e) {
                    Logger.w(e);
                }
            }
        });
    }

    /**
     * 新浪微博授权返回
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to the Weibo authorization request code; other results, including
        // LoginActivity's, pass through untouched.
        if (null != weiboOAuthObject && weiboOAuthObject.getRequestCode() == requestCode) {
            // Authorization counts as granted only when the result is OK and the Weibo object
            // accepts the returned data; anything else answers the stored Weibo call with
            // errorCode 1.
            if (resultCode == Activity.RESULT_OK && weiboOAuthObject.onAuthorizeCallBack(requestCode, resultCode, data)) {
                weiboOAuthObject.runAuthorizeCallbackTask();
            } else {
                try {
                    JSONObject object = new JSONObject();
                    object.put(ERROR_CODE, 1);
                    object.put(ERROR_MESSAGE, "取消授权");
                    onJSCallback(weiboCallbackId, object);
                } catch (JSONException e) {
                    Logger.w(e);
                }
            }
        }
    }

    /**
     * Clears per-page back-key flags, cancels every pending post including delayed shake answers,
     * stops detection and unregisters the login receiver. All steps share one try, so an exception
     * in an earlier step skips the later ones; it is logged, not rethrown.
     */
    public void free() {
        try {
            pressKeyEnableMap.clear();
            handler.removeCallbacksAndMessages(null);
            stopShake();
            if (loginReceiver != null) {
                activity.unregisterReceiver(loginReceiver);
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }
}
