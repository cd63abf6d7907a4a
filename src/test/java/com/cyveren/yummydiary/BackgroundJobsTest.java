/*
 * Drives the app's background work against a server seeded by Jobs. It covers one pass of
 * BackgroundService's polling loop, the PushNotifyActivity trampoline that routes a tapped push to
 * its screen, and the boot receivers that start the service. The test steps the service loop
 * itself: it reads the private handler's index field and wakes the handler's wait with notifyAll,
 * so the test, not timers, decides when each request goes out. Results are read from shadowed
 * notifications, broadcasts and started intents.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.HomeNewCountBean;
import com.cyveren.yummydiary.bean.PushObjectBeans;
import com.cyveren.yummydiary.bean.UnreadMessagesBean;
import com.cyveren.yummydiary.common.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * One pass of the service's loop asks for unread messages, push messages and the count of
     * newer diaries, and posts the message and push notifications and the two broadcasts; pushes
     * shown together each open their own item.
     */
    @Test
    public void backgroundServicePass() {
        Application app = (Application) Jobs.app();
        // The email is read while polled is still the current user, so the test can log back in as
        // polled after follower replaces it.
        int polled = Integer.parseInt(Jobs.newUser("polled"));
        String email = UserInfo.getInstance(app).email;
        Jobs.newUser("follower");
        // Sent while follower is the current user, with polled's id as the target.
        Jobs.call(WebAPI.getDoFollow(app, "", polled), SimpleBean.class); // a follow message for polled
        Jobs.login(email, "secret1");
        // The newest popular diary's id; putting the service's top id one below it, for example 99
        // for a top of 100, makes exactly one diary newer, which popular_num 1 confirms below.
        int top = Jobs.call(WebAPI.getPopularDiaries(app, true, 0, 1, 0), Diaries.class).diaries.get(0).diary_id;
        BackgroundService.setTopId(top - 1);

        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        // mServiceHandler is both the counter of requests, through its index field, and the
        // monitor that the loop waits on between requests.
        Object loop = ReflectionHelpers.getField(service.get(), "mServiceHandler");
        // TIMED_WAITING on the looper's thread means the loop is parked in its timed wait after
        // counting a request.
        Thread loopThread = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int step = 0; step < 3; step++) {
            // Three steps for three requests: index reads 1, then 2, then wraps to 0, so asked
            // takes the values 1, 2, 0.
            int asked = (step + 1) % 3; // the loop counts each request before it waits
            Jobs.idleUntil(() -> (int) ReflectionHelpers.getField(loop, "index") == asked
                    && loopThread.getState() == Thread.State.TIMED_WAITING);
            // Only the first two waits are cut short; after the third request the pass is complete
            // and the loop stays parked until the test ends.
            if (step < 2) {
                synchronized (loop) {
                    loop.notifyAll(); // ends the wait between two requests
                }
            }
        }
        // The pass is done when the home-unread broadcast is out and two notifications exist: the
        // message notification and one push.
        Jobs.idleUntil(() -> broadcast(app, "ACTION_ACTION_HOME_UNREAD_NOTIFICATION") != null
                && shadowOf(nm).getAllNotifications().size() == 2);

        // The message notification is looked up by NOTIFYCATION_ID; the push is then found as the
        // other one.
        Notification message = shadowOf(nm).getNotification(BackgroundService.NOTIFYCATION_ID);
        assertEquals("您有1条新消息", shadowOf(message).getContentText().toString());
        assertEquals(MessageActivity.class.getName(),
                shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
        UnreadMessagesBean unread = (UnreadMessagesBean) broadcast(app, "ACTION_NEW_MESSAGE_NOTIFICATION")
                .getSerializableExtra("new_message_content");
        // The current user is still polled, so the single unread message is the follow that
        // follower sent.
        assertEquals(polled, Integer.parseInt(UserInfo.getInstance(app).userid));
        assertEquals(1, unread.unread_count);

        // Identity separates the push from the message notification, since exactly two exist.
        Notification push = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n != message).findFirst().get();
        Intent open = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals(PushNotifyActivity.class.getName(), open.getComponent().getClassName());
        // The push carries its whole item in the goto extra; its shown text must equal the item's
        // alert.
        PushObjectBeans.PushObjectBean item = (PushObjectBeans.PushObjectBean) open.getSerializableExtra("goto");
        assertEquals(3, item.type);
        assertEquals(1, item.item_id);
        assertEquals(item.alert, shadowOf(push).getContentText().toString());

        HomeNewCountBean newer = (HomeNewCountBean) broadcast(app, "ACTION_ACTION_HOME_UNREAD_NOTIFICATION")
                .getSerializableExtra("home_unread_content");
        assertEquals(1, newer.popular_num);

        // Two pushes shown together, a new follower and a place: each one's tap opens its own item.
        PushObjectBeans two = new PushObjectBeans();
        // push(10) and push(16) start with the same alert, so the second is renamed to tell their
        // notifications apart by content text.
        two.pushObjects.add(push(10));
        two.pushObjects.add(push(16));
        two.pushObjects.get(1).alert = "附近的好地方";
        ((android.os.Handler) ReflectionHelpers.getField(service.get(), "handler")).obtainMessage(1, two).sendToTarget();
        // The pair was posted to the service's handler field as message 1 just above; idling the
        // main looper handles it before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        // With isRunning true the trampoline opens the target screen directly instead of going
        // through MainActivity.
        App.isRunning = true;
        for (PushObjectBeans.PushObjectBean sent : two.pushObjects) {
            Notification shown = shadowOf(nm).getAllNotifications().stream()
                    .filter(n -> sent.alert.equals(shadowOf(n).getContentText().toString())).findFirst().get();
            // Each notification's own goto extra is replayed through the trampoline, so the check
            // fails if both carried the same item.
            Intent next = open((PushObjectBeans.PushObjectBean) shadowOf(shown.contentIntent).getSavedIntent().getSerializableExtra("goto"));
            assertEquals((sent.type == 10 ? UserInfoActivity.class : RestaurantDetailActivity.class).getName(), next.getComponent().getClassName());
        }

        // The monitor is woken after destroy so the loop thread does not stay parked in its timed
        // wait.
        service.destroy();
        synchronized (loop) {
            loop.notifyAll();
        }
    }

    /**
     * Returns the newest broadcast whose action is the app's Intent prefix plus action, or null;
     * the shadow keeps every broadcast, so the last one is this pass's result.
     */
    private static Intent broadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ("com.cyveren.yummydiary.Intent." + action).equals(i.getAction())).collect(Collectors.toList());
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * A tapped push opens the screen of its type with the item's id; a logged-out user gets
     * the registration screen, and while the app is not running the push goes through MainActivity.
     */
    @Test
    public void pushRouting() {
        // A logged-in user is needed, since without one the trampoline sends pushes to
        // registration, as the end of this test shows.
        Jobs.newUser("pushed");
        App.isRunning = true;
        // Each row gives the push type, the expected screen and the int extra that must carry
        // item_id 7, with null for screens without one. Type 11 carries the push's url instead,
        // and type 4 opens nothing.
        Object[][] routes = {
                {0, MainActivity.class, null}, {2, MessageActivity.class, null}, {3, DiaryDetailActivity.class, "diary_detail_id"},
                {10, UserInfoActivity.class, "user_id"}, {11, WebViewActivity.class, "web_view_url"},
                {15, WatermarkDiariesActivity.class, "watermark_id"}, {16, RestaurantDetailActivity.class, "diary_place_id"},
                {17, AddFriendActivity.class, null}, {18, TagDiariesActivity.class, "diary_tag_id"}, {4, null, null}};
        for (Object[] route : routes) {
            Intent next = open(push((Integer) route[0]));
            if (route[1] == null) {
                assertNull(next);
                continue;
            }
            assertEquals(((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            if ("web_view_url".equals(route[2])) {
                assertEquals("http://127.0.0.1:18766/", next.getStringExtra("web_view_url"));
            } else if (route[2] != null) {
                assertEquals(7, next.getIntExtra((String) route[2], 0));
            }
        }

        // While the app is not running the trampoline opens MainActivity and passes the whole push
        // in goto, so item id 7 survives the detour.
        App.isRunning = false;
        Intent viaMain = open(push(3));
        assertEquals(MainActivity.class.getName(), viaMain.getComponent().getClassName());
        assertEquals(7, ((PushObjectBeans.PushObjectBean) viaMain.getSerializableExtra("goto")).item_id);
        // Main opens the pushed diary once: a turned screen opens it no more, and its tabs are the restored ones.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, viaMain).setup();
        Jobs.started(main.get(), DiaryDetailActivity.class);
        // recreate stands in for a turned screen; Main must not open the pushed diary a second
        // time.
        main.recreate();
        // A home-unread broadcast sent after recreation must reach the recreated Main, whose
        // diary_all_tab stays visible.
        HomeNewCountBean newer = new HomeNewCountBean();
        newer.popular_num = 2;
        main.get().sendBroadcast(new Intent(Keys.ACTION_HOME_UNREAD).putExtra("home_unread_content", newer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.diary_all_tab).getVisibility());
        // Nothing started after recreation: the diary was opened only once, before the turn.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        App.isRunning = true;
        // Logged out, the same type-3 push that opened a diary before now leads to RegistActivity.
        UserInfo.getInstance(RuntimeEnvironment.getApplication()).logout();
        assertEquals(RegistActivity.class.getName(), open(push(3)).getComponent().getClassName());
    }

    /**
     * Every item uses id 7 and the local URL, which the expected extras in pushRouting match.
     */
    private static PushObjectBeans.PushObjectBean push(int type) {
        PushObjectBeans.PushObjectBean item = new PushObjectBeans.PushObjectBean();
        item.type = type;
        item.item_id = 7;
        item.alert = "推送";
        item.url = "http://127.0.0.1:18766/";
        return item;
    }

    /** The screen the trampoline opens (null for none); it always closes itself. */
    private static Intent open(PushObjectBeans.PushObjectBean item) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), PushNotifyActivity.class).putExtra("goto", item);
        PushNotifyActivity trampoline = Robolectric.buildActivity(PushNotifyActivity.class, tap).setup().get();
        // The trampoline finishes on every route, including type 4 where it starts nothing.
        assertTrue(trampoline.isFinishing());
        return shadowOf(trampoline).getNextStartedActivity();
    }

    /** BOOT_COMPLETED starts the background service through both receivers; BootBroadcast only for a user. */
    @Test
    public void bootStartsService() {
        Application app = (Application) Jobs.app();
        Jobs.newUser("booted");
        // With a user, BOOT_COMPLETED starts the service twice, once per receiver, and a third
        // poll finds nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // After logout only one start remains: BootBroadcast skips it without a user while the
        // other receiver still starts the service.
        UserInfo.getInstance(app).logout();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
