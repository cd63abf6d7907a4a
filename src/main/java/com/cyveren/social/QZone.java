/*
 * Drives QQ authorization and QZone publishing through the Tencent open API, keeping the access
 * token and open id in static fields mirrored to SharePersistent preferences, with the expiry also
 * written there. A caller gets the shared instance with getInstance, checks satisfyConditions, and
 * if that fails calls auth, which registers AuthReceiver and opens TAuthView. The receiver stores
 * the returned token and expiry, fetches the open id, persists them and notifies the OAuthListener
 * on the UI thread. getUserInfo, share and uploadPic read the static token and open id, so they
 * depend on a completed authorization or on values restored from preferences.
 */
package com.cyveren.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QZone {

    public static final String APP_ID = "YOUR_QZONE_APP_ID";
    /**
     * Shared with the static saveToken and saveExpiresin, so a token set through any path is the
     * one every API call below sends.
     */
    public static String mAccessToken;
    public static String mOpenId;
    public static long mExpiresIn;
    private final static String CALLBACK = "tencentauth://auth.qq.com";
    private String scope = "add_share,get_user_info";
    private AuthReceiver receiver;

    private static QZone instance;

    private Activity activity;

    /**
     * Restores the saved token and open id into the static fields so a returning user can pass
     * satisfyConditions without opening the auth screen again.
     */
    private QZone(Activity activity) {
        this.activity = activity;
        mAccessToken = SharePersistent.getInstance().getPerference(activity, "qzone_access_token");
        mOpenId = SharePersistent.getInstance().getPerference(activity, "qzone_open_id");
        receiver = new AuthReceiver();
    }

    /**
     * One instance lives for the process, but its activity is replaced on every call, so toasts,
     * receiver registration and preference access use the caller's current activity.
     */
    public static QZone getInstance(Activity activity) {
        if (instance == null) {
            instance = new QZone(activity);
        }
        instance.activity = activity;
        return instance;
    }

    public interface OAuthListener {

        void onCompelete();

        void onFailed();
    }

    /**
     * The receiver is registered before TAuthView starts so the broadcast carrying the token finds
     * a listener; the receiver unregisters itself after handling that broadcast.
     */
    public void auth(OAuthListener listener) {
        receiver.setListener(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.auth.BROWSER");
        activity.registerReceiver(receiver, filter);
        Intent intent = new Intent(activity, TAuthView.class);
        intent.putExtra("client_id", APP_ID);
        intent.putExtra("scope", scope);
        intent.putExtra("target", "_slef");
        intent.putExtra("callback", CALLBACK);
        activity.startActivity(intent);
    }


    public static void saveToken(Context activity, String openId, String token) {
        Logger.e("---QZone.saveToken--- openId : " + openId);
        mAccessToken = token;
        mOpenId = openId;
        SharePersistent.getInstance().savePerference(activity, "qzone_open_id", openId);
        SharePersistent.getInstance().savePerference(activity, "qzone_access_token", token);
    }

    /**
     * Stores the value exactly as given, while satisfyConditions compares the stored value with
     * System.currentTimeMillis, so only an absolute millisecond deadline makes that check
     * meaningful.
     */
    public static void saveExpiresin(Context activity, long expires) {
        Logger.e("---QZone.saveExpiresin--- expires : " + expires);
        mExpiresIn = expires;
        SharePersistent.getInstance().savePerference(activity, "qzone_token_expiresin", mExpiresIn + "");
    }

    /**
     * True only when token and open id are both non-null and non-empty and the stored expiry lies
     * in the future. Example: expires_in 7776000 received at time T stores T + 7,776,000,000 ms,
     * so the check passes until then; if the stored expiry cannot be parsed as a long, the
     * exception is swallowed and the result is false.
     */
    public boolean satisfyConditions() {
        boolean ret = mAccessToken != null && mOpenId != null && !mAccessToken.equals("") && !mOpenId.equals("");

        if (ret) {
            try {
                Long expiresin = Long.parseLong(SharePersistent.getInstance().getPerference(activity, "qzone_token_expiresin"));
                Long now = System.currentTimeMillis();
                if (expiresin > now) {
                    return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        }
        return false;
    }

    /**
     * Clears the token and open id but leaves the expiry entry; satisfyConditions still fails
     * afterwards because the token checks come first.
     */
    public void logout() {
        mAccessToken = null;
        mOpenId = null;
        SharePersistent.getInstance().deletePerference(activity, "qzone_access_token");
        SharePersistent.getInstance().deletePerference(activity, "qzone_open_id");
    }

    public static abstract class TencentOpenAPICallBack implements com.tencent.tauth.http.Callback {
    }

    public void getUserInfo(TencentOpenAPICallBack callback) {

        TencentOpenAPI.userInfo(QZone.mAccessToken, QZone.APP_ID, QZone.mOpenId, callback);
    }

    public void getUserInfo(com.tencent.tauth.http.Callback callback) {

        TencentOpenAPI.userInfo(QZone.mAccessToken, QZone.APP_ID, QZone.mOpenId, callback);
    }

    /**
     * Non-static inner class so it can reach the enclosing instance's current activity when saving
     * preferences and posting UI work.
     */
    public class AuthReceiver extends BroadcastReceiver {
        private final static String TAG = "AuthReceiver";
        private OAuthListener listener;

        public void setListener(OAuthListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle exts = intent.getExtras();
            String access_token = exts.getString("access_token");
            String expires_in = exts.getString("expires_in");
            String error_ret = exts.getString("error");
            String error_des = exts.getString("error_description");
            Log.i(TAG, String.format("expires_in:%s", expires_in));

            // The token goes into the static field at once but reaches preferences only after the
            // open id lookup succeeds, so a failed lookup persists nothing except the expiry.
            if (access_token != null) {
                mAccessToken = access_token;
                try {
                    // expires_in arrives in seconds and is saved as an absolute millisecond
                    // deadline; a missing or non-numeric value makes parseLong throw, and no new
                    // expiry is saved.
                    Long expiresin = Long.parseLong(expires_in);
                    SharePersistent.getInstance().savePerference(activity, "qzone_token_expiresin", System.currentTimeMillis() + expiresin * 1000 + "");
                } catch (Exception ignored) {
                }

                TencentOpenAPI.openid(access_token, new com.tencent.tauth.http.Callback() {
                    @Override
                    public void onSuccess(final Object obj) {
                        mOpenId = ((OpenId) obj).getOpenId();
                        Logger.e("mOpenId: " + mOpenId);
                        SharePersistent.getInstance().savePerference(activity, "qzone_open_id", mOpenId);
                        SharePersistent.getInstance().savePerference(activity, "qzone_access_token", mAccessToken);
                        // Posted with runOnUiThread so the toast and the listener run on the main
                        // thread whatever thread delivers the callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
                                if (listener != null) {
                                    listener.onCompelete();
                                }
                            }
                        });

                    }

                    @Override
                    public void onFail(int ret, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                TDebug.msg(msg, activity);
                            }
                        });
                    }
                });


            }
            if (error_ret != null) {
                TDebug.msg("获取access token失败\n"
                        + "错误码: " + error_ret + "\n"
                        + "错误信息: "
                        + error_des, activity);
            }
            // Wrapped because unregisterReceiver throws when the receiver is not registered with
            // this activity, for example after getInstance has swapped in another activity or when
            // a second broadcast arrives.
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
    }

    public void share(String title, String url, String comment, String summary, String imgUrl, Callback callback) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("url", url);
        params.putString("comment", comment);
        params.putString("summary", summary);
        params.putString("images", imgUrl);
        params.putString("type", "4");
        TencentOpenAPI.addShare(QZone.mAccessToken, QZone.APP_ID, QZone.mOpenId, params, callback);

    }

    /**
     * Sends the same request as the overload above but discards both success and failure, so the
     * caller gets no feedback.
     */
    public void share(String title, String url, String comment, String summary, String imgUrl) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("url", url);
        params.putString("comment", comment);
        params.putString("summary", summary);
        params.putString("images", imgUrl);
        params.putString("type", "4");
        TencentOpenAPI.addShare(QZone.mAccessToken, QZone.APP_ID, QZone.mOpenId, params, new Callback() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFail(int i, String s) {
            }
        });
    }

    /**
     * Reads the whole file into memory, then uploads it with the message as description, imageName
     * plus .jpg as title, and lat and lon sent as the x and y strings; results surface only as
     * toasts.
     */
    public void uploadPic(
            String filePath,
            final String messsage,
            final String imageName,
            double lat,
            double lon
    ) {
        final Bundle params = new Bundle();
        byte[] buff = null;
        try {
            InputStream is = new FileInputStream(new File(filePath));
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1; a 3000-byte file takes reads of
            // 1024, 1024 and 952 bytes.
            while ((len = is.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            outSteam.close();
            is.close();
            buff = outSteam.toByteArray();
        } catch (IOException e) {
            // On a read failure the upload is abandoned before any API call and only a failure
            // toast is shown.
            Logger.w(e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        params.putByteArray("picture", buff);
        params.putString("photodesc", messsage);
        params.putString("title", imageName + ".jpg");
        params.putString("x", "" + lat);
        params.putString("y", "" + lon);
        TencentOpenAPI.uploadPic(QZone.mAccessToken, QZone.APP_ID, QZone.mOpenId, params, new Callback() {
            @Override
            public void onSuccess(final Object o) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.e("onSuccess : " + o.toString());
                        Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onFail(final int ret, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.e("onFail : " + ret + ": " + msg);
                        Toast.makeText(activity, "分享失败：" + msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


}
