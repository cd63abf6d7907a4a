package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.social.QZone;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.FollowUsers;
import com.cyveren.yummydiary.bean.RecordDiaryResult;
import com.cyveren.yummydiary.bean.RegistUserBean;
import com.cyveren.yummydiary.bean.Users;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared steps of the job tests: the stand-in server, waiting for the app, and a signed-in user. */
public final class Jobs {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Jobs() {
    }

    public static Context app() {
        stubserver.StubServer.start();
        socialstub.SignInServer.start();
        // The manifest names the stand-in's port; while another run on this machine holds it, the stand-in is elsewhere.
        if (("http://127.0.0.1:" + stubserver.StubServer.PORT).equals(CyverenWebAPI.HOST)) {
            CyverenWebAPI.HOST = stubserver.StubServer.url();
        }
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its delayed messages) until the condition holds; fails after 30 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background requests finish and the main looper run what they posted. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    /** Sends a request through the app's own protocol and waits for its bean; fails on an exception. */
    public static <T extends Bean> T call(Protocol protocol, Class<T> type) {
        AtomicReference<Object> result = new AtomicReference<>();
        protocol.startTrans(new Protocol.OnJsonProtocolResult(type) {
            @Override
            public void onResult(Bean bean) {
                result.set(bean);
            }

            @Override
            public void onException(Exception e) {
                result.set(e);
            }
        });
        idleUntil(() -> result.get() != null);
        if (result.get() instanceof Exception) {
            throw new AssertionError("request failed", (Exception) result.get());
        }
        return type.cast(result.get());
    }

    /** A fresh e-mail account on the stand-in server, signed in through the app's LoginModel. */
    public static String newUser(String nick) {
        Context context = app();
        String email = "u" + System.nanoTime() + SEQ.incrementAndGet() + "@yummy.test";
        call(WebAPI.getUserRegist(context, email, "", "secret1", nick, 1, ""), RegistUserBean.class);
        return login(email, "secret1");
    }

    /** Signs in through the app's LoginModel and returns the user id the app saved. */
    public static String login(String emailOrMobile, String password) {
        Context context = app();
        AtomicReference<String> uid = new AtomicReference<>();
        boolean mobile = emailOrMobile.matches("\\d{11}");
        new LoginModel(context, mobile ? null : emailOrMobile, mobile ? emailOrMobile : null, password,
                new LoginModel.LoginListener() {
                    @Override
                    public void onSuccess(String id) {
                        uid.set(id);
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        uid.set("failed: " + errorMsg);
                    }
                }).login();
        idleUntil(() -> uid.get() != null);
        assertTrue(uid.get(), UserInfo.getInstance(context).hasLogin());
        return uid.get();
    }

    /**
     * Posts a one-dish diary as the signed-in user through the app's upload calls (image, then
     * diary) and returns its id. tag marks the dish (may be ""), watermark is a w_id or 0; toUsers
     * are the companions it names.
     */
    public static int postDiary(String dish, String tag, int watermark, int placeId, Integer... toUsers) {
        Context context = app();
        try {
            java.io.File f = java.io.File.createTempFile("dish", ".png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            String url = call(WebAPI.uploadDiaryImage(context, f.getPath(), 1200, 1600, 80), RecordDiaryResult.class).image_url;
            org.json.JSONObject d = new org.json.JSONObject().put("dish_name", dish).put("image_url", url).put("ori_url", url)
                    .put("filter_name", "").put("w_id", watermark);
            if (!tag.isEmpty()) {
                d.put("cts", new org.json.JSONArray().put(new org.json.JSONObject().put("t", tag).put("x", 200).put("y", 200).put("d", 0)));
            }
            return call(WebAPI.uploadMultiImgsDiary(context, "", "" + placeId, "1", "20", tag, "", System.currentTimeMillis() / 1000,
                    new ArrayList<>(Arrays.asList(toUsers)), null, new org.json.JSONArray().put(d)), RecordDiaryResult.class).id;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for the activity to start another and returns that intent. */
    public static Intent started(Activity from) {
        AtomicReference<Intent> next = new AtomicReference<>();
        idleUntil(() -> {
            next.compareAndSet(null, shadowOf(from).getNextStartedActivity());
            return next.get() != null;
        });
        assertNotNull(next.get().getComponent());
        return next.get();
    }

    /** Waits for the activity to start the screen and returns that intent. */
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent next = started(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Checks that the intent opens the screen and builds the screen with it (created, resumed, shown). */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** QZone keeps the first activity that asked for it for good; this lets the next test's screens have their own. */
    public static void dropQZone() {
        ReflectionHelpers.setStaticField(QZone.class, "instance", null);
    }

    /** The diary as the server shows it to the signed-in user; fails when the server has none. */
    public static Diaries.Diary diary(int id) {
        return call(WebAPI.getDiaryDetail(app(), id, UserInfo.getInstance(app()).userid), Diaries.Diary.class);
    }

    /** The ids of the users the user follows, as the server has them. */
    public static List<Integer> follows(int user) {
        List<Integer> ids = new ArrayList<>();
        for (Users.UserBasic u : call(WebAPI.getUserFollows(app(), user, "" + user, 0, 100), FollowUsers.class).users) {
            ids.add(u.user_id);
        }
        return ids;
    }

    /**
     * The OAuth sign-in page (OAuthWebActivity) the activity opened: the test does the browser's part, fetching the
     * page from the sign-in stand-in and handing its redirect to the page's client; the result goes back to the activity.
     */
    public static void oauthSignIn(Activity from) {
        Intent intent = started(from);
        Activity page = open(OAuthWebActivity.class, intent);
        WebView web = page.findViewById(R.id.web_view);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(intent.getStringExtra(OAuthWebViewActivity.KEY_AUTHORIZE_URL)).openConnection();
            c.setInstanceFollowRedirects(false);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(page.isFinishing());
        shadowOf(from).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }
}
