package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.widget.GuideImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** Jobs J01-J08: start, login entrance, log in, register, bind, reset password (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private Context app;

    @Before
    public void freshProcess() {
        app = Jobs.app();
        UserInfo.instance = null;
    }

    /** J01: the guide on the first launch goes on when tapped; a later launch of a signed-in user goes straight on. */
    @Test
    public void start() {
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.guide_layout).getVisibility());
        Jobs.settle(300);
        assertEquals(null, shadowOf(first).getNextStartedActivity());
        GuideImageView guide = first.findViewById(R.id.guide_view_pager);
        guide.setCurrentItem(2);
        Jobs.settle(100);
        ViewGroup pages = guide;
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        assertEquals(LoginEntranceActivity.class, started(first));

        String uid = Jobs.newUser("starter");
        UserInfo.getInstance(app).nick = "stale";
        StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.GONE, later.findViewById(R.id.guide_layout).getVisibility());
        assertEquals(MainActivity.class, started(later));
        Jobs.idleUntil(() -> "starter".equals(UserInfo.getInstance(app).nick));
        assertEquals(uid, UserInfo.getInstance(app).userid);
    }

    /** J02: QQ and Sina Weibo sign-in create the user on the server and lead a new user to the friend guide. */
    @Test
    public void loginEntrance() {
        LoginEntranceActivity qq = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
        touch(qq.findViewById(R.id.a_login_entrance_qq_login));
        assertEquals(NoteWorthyFollowActivity.class, started(qq));
        String qqUser = UserInfo.getInstance(app).userid;
        Users.User server = Jobs.call(WebAPI.getUserInfo(app, Integer.parseInt(qqUser), qqUser), UserInfoBean.class).userBean;
        assertEquals(UserInfo.getInstance(app).nick, server.nick);
        assertEquals(2, UserInfo.getInstance(app).fc);

        UserInfo.getInstance(app).logout();
        LoginEntranceActivity sina = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
        touch(sina.findViewById(R.id.a_login_entrance_sina_login));
        Intent friends = startedIntent(sina);
        assertEquals(SinaFriendsActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(1, friends.getIntExtra("sina_activity_state", 0));
        assertEquals(1, UserInfo.getInstance(app).fc);
        assertTrue(!qqUser.equals(UserInfo.getInstance(app).userid));

        touch(sina.findViewById(R.id.a_login_entrance_cyveren_login));
        assertEquals(LoginActivity.class, started(sina));
        touch(sina.findViewById(R.id.a_login_entrance_mobile_regist));
        assertEquals(RegistByPhoneActivity.class, started(sina));
    }

    /** J03: the right password logs in and opens the main screen; a wrong one shows the server's message; an empty field is refused. */
    @Test
    public void login() {
        String uid = Jobs.newUser("lena");
        String email = UserInfo.getInstance(app).email;
        UserInfo.getInstance(app).logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = login.findViewById(R.id.login_edittext_email);
        EditText password = login.findViewById(R.id.login_edittext_password);
        login.findViewById(R.id.confirm).performClick();
        assertEquals("手机号/邮箱格式不正确喔", ShadowToast.getTextOfLatestToast());

        account.setText(email);
        password.setText("wrong-one");
        login.findViewById(R.id.confirm).performClick();
        Jobs.idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserInfo.getInstance(app).hasLogin());

        password.setText("secret1");
        login.findViewById(R.id.confirm).performClick();
        assertEquals(MainActivity.class, started(login));
        assertTrue(login.isFinishing());
        assertEquals(uid, UserInfo.getInstance(app).userid);
        UserInfo.instance = null;
        assertEquals(uid, UserInfo.getInstance(app).userid);
        assertEquals("lena", UserInfo.getInstance(app).nick);
    }

    /** A tap (down and up) in the middle of the view. */
    static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent startedIntent(Activity from) {
        AtomicReference<Intent> next = new AtomicReference<>();
        Jobs.idleUntil(() -> {
            next.compareAndSet(null, shadowOf(from).getNextStartedActivity());
            return next.get() != null;
        });
        assertNotNull(next.get().getComponent());
        return next.get();
    }

    /** Waits for the activity to start another and returns that one's class. */
    static Class<?> started(Activity from) {
        try {
            return Class.forName(startedIntent(from).getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
