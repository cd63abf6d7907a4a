package com.cyveren.yummydiary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyveren.lib.net.Protocol;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.RecordDiaryResult;
import com.cyveren.yummydiary.bean.RegistUserBean;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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
     * diary) and returns its id. tag marks the dish (may be ""), watermark is a w_id or 0.
     */
    public static int postDiary(String dish, String tag, int watermark, int placeId) {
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
                    null, null, new org.json.JSONArray().put(d)), RecordDiaryResult.class).id;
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
}
