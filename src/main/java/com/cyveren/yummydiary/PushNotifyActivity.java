/*
 * Routes a tapped push notification to a screen. On each resume, handleMessage reads a serialized
 * PushObjectBean stored under "goto"; when App.isRunning is set it asks goNextActivity for a
 * target intent and starts it, otherwise it starts MainActivity with the same extras.
 * goNextActivity maps type codes to screens and copies item_id or url into their extras for a
 * logged-in user, and sends anyone else to registration. The activity finishes itself after
 * handling.
 */
package com.cyveren.yummydiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.PushObjectBeans;

public class PushNotifyActivity extends BaseActivity {

    /**
     * Returns null for types with no target, for unknown codes and for type 11 without a usable
     * URL; for example, type 3 gives DiaryDetailActivity with item_id under "diary_detail_id".
     */
    public static Intent goNextActivity(Context context, PushObjectBeans.PushObjectBean mPushObjectBean) {
        Intent intent = null;
        // Login is checked on App.app, not on the passed context; without login the result is
        // RegistActivity whatever the type.
        if (UserInfo.getInstance(App.app).hasLogin()) {

            Logger.e("dou_guo", "obj.alert-->" + mPushObjectBean.alert);
            Logger.e("dou_guo", "obj.item_id-->" + mPushObjectBean.item_id);

            if (mPushObjectBean.type == 0) {
                intent = new Intent(context, MainActivity.class);
                // CLEAR_TOP removes activities above an existing MainActivity so that instance is
                // reused rather than stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else if (mPushObjectBean.type == 1) {
                // no screen is opened for this type
            } else if (mPushObjectBean.type == 2) {
                intent = new Intent(context, MessageActivity.class);
            } else if (mPushObjectBean.type == 3) {
                intent = new Intent(context, DiaryDetailActivity.class);
                intent.putExtra("diary_detail_id", mPushObjectBean.item_id);
            } else if (mPushObjectBean.type == 4 || mPushObjectBean.type == 8 || mPushObjectBean.type == 9) {
                // no screen is opened for these types
            } else if (mPushObjectBean.type == 10) {
                intent = new Intent(context, UserInfoActivity.class);
                intent.putExtra("user_id", mPushObjectBean.item_id);
            } else if (mPushObjectBean.type == 11) {
                try {
                    if (mPushObjectBean.url != null && (mPushObjectBean.url.contains("http://") || mPushObjectBean.url.contains("https://"))) {
                        intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("web_view_url", mPushObjectBean.url);
                    }
                } catch (Exception e) {

                }
            } else if (mPushObjectBean.type == 12 || mPushObjectBean.type == 13 || mPushObjectBean.type == 14) {
                // no screen is opened for these types
            } else if (mPushObjectBean.type == 15) {
                intent = new Intent(context, WatermarkDiariesActivity.class);
                intent.putExtra("watermark_id", mPushObjectBean.item_id);
            } else if (mPushObjectBean.type == 16) {
                intent = new Intent(context, RestaurantDetailActivity.class);
                intent.putExtra("diary_place_id", mPushObjectBean.item_id);
            } else if (mPushObjectBean.type == 17) {
                intent = new Intent(context, AddFriendActivity.class);
            } else if (mPushObjectBean.type == 18) {
                intent = new Intent(context, TagDiariesActivity.class);
                intent.putExtra("diary_tag_id", mPushObjectBean.item_id);
            }
        } else {
            intent = new Intent(context, RegistActivity.class);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handling runs on every resume, but finish at its end normally means it runs once per
        // launch.
        handleMessage(getIntent());
    }

    private void handleMessage(Intent in) {
        Bundle bundle = in.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("goto")) {
                // The cast expects the "goto" extra to hold a PushObjectBean.
                PushObjectBeans.PushObjectBean mPushObjectBean = (PushObjectBeans.PushObjectBean) bundle.getSerializable("goto");
                Logger.e("WGW", "PushNotifyActivity App.isRunning>>:" + App.isRunning);
                if (App.isRunning) {
                    Intent mIntent = goNextActivity(getApplicationContext(), mPushObjectBean);
                    if (mIntent != null) {
                        startActivity(mIntent);
                    }
                } else {
                    // The whole bundle, including "goto", is forwarded so MainActivity receives
                    // the notification data.
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtras(bundle);
                    startActivity(mainIntent);
                }
            }
        } else {
            Logger.e("WGW", "PushNotifyActivity bundle null");
        }
        // Reached on every path, including a null bundle or a missing "goto" key.
        finish();
    }
}
