/* Stand-in for Umeng analytics (com.umeng.analytics): records nothing, throws nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context c) {
    }

    public static void onPause(Context c) {
    }

    public static void onEvent(Context c, String eventId, String label) {
    }
}
