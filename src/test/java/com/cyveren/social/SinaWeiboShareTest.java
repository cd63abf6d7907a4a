package com.cyveren.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyveren.lib.util.Logger;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.yummydiary.Jobs;
import com.weibo.net.Weibo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboShareTest {

    /**
     * After a Sina Weibo sign-in the token is kept in the preferences; read back from there (the
     * in-memory one dropped, as in a new process) it is the one SocialHelper's share goes out
     * with, so the post comes from the signed-in account. SocialHelper's listener only logs the
     * answer, so the post is read from the log.
     */
    @Test
    public void shareUsesStoredToken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] signedIn = new boolean[1];
        WeiboHelper.reqAccessToken(activity, new WeiboHelper.RequestTokenListener() {
            @Override
            public void onCompleted() {
                signedIn[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signedIn[0]);
        String uid = SinaWeibo.userId;
        String issued = Weibo.getInstance().getAccessToken().getToken();

        SinaWeibo.setToken(null);
        assertTrue(SocialHelper.hasAuthorize(activity, SocialHelper.SHARE_WEIBO));
        assertEquals(issued, SinaWeibo.getToken(activity).getToken());

        boolean debug = Logger.DEBUG;
        Logger.DEBUG = true;
        ShadowLog.clear();
        try {
            SocialHelper.syncRegist(activity);
            Jobs.idleUntil(() -> response() != null);
        } finally {
            Logger.DEBUG = debug;
        }
        JSONObject status = new JSONObject(response());
        assertEquals(uid, status.getJSONObject("user").getString("id"));
    }

    /** The last answer SocialHelper's listener logged, or null. */
    private static String response() {
        String response = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith("response: ")) {
                response = item.msg.substring("response: ".length());
            }
        }
        return response;
    }
}
