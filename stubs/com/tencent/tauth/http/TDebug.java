/* Stand-in for QQ Connect's old API (com.tencent.tauth.http): debug messages go to the log. */
package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;

public class TDebug {
    public static void msg(String message, Context context) {
        Log.d("TDebug", "" + message);
    }
}
