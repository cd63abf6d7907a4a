/* Stand-in for Tencent MTA statistics (com.tencent.stat): records nothing, throws nothing. */
package com.tencent.stat;

import android.content.Context;

public class StatService {
    public static boolean startStatService(Context c, String appKey, String sdkVersion) throws MtaSDkException {
        return true;
    }

    public static void trackCustomEvent(Context c, String eventId, String... args) {
    }
}
