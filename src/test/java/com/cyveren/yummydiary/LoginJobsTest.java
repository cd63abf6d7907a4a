/*
 * Runs the sign-in side of the app end to end under Robolectric. Each test builds real activities,
 * types into their fields and taps them, then follows the intents they start. The next screen is
 * opened from that intent with Jobs.open, and results are handed back by hand with receiveResult,
 * because Robolectric records started activities but does not run them. Server state is checked
 * with direct WebAPI calls through Jobs.call, and SMS codes come from StubServer.lastCode.
 * UserInfo is a shared singleton that freshProcess reloads before each test, and freshQZone runs
 * both before and after each test.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.NoteWorthyUsers;
import com.cyveren.yummydiary.bean.RegistUserBean;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.bean.UserLoginBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.widget.GuideImageView;
import com.cyveren.yummydiary.widget.HomeListDiaryItemWidget;
import com.tencent.tauth.TAuthView;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs: start, login entrance, log in, register, bind, reset password, friend guide; then the
 * rules they rest on: a fail envelope's message shown, the sign check in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * The application context from Jobs.app(), set anew before each test and used for every WebAPI
     * call and UserInfo lookup.
     */
    private Context app;

    @Before
    public void freshProcess() {
        app = Jobs.app();
        // Clearing the cached instance and asking again makes UserInfo load whatever the previous
        // test persisted, as a new process would, instead of keeping stale in-memory fields.
        UserInfo.instance = null;
        UserInfo.getInstance(app);
        // Called here as well as after each test, so the first test of a run also starts with no
        // QZone holder left over.
        freshQZone();
    }

    /**
     * Lets the last answers reach their callbacks (they save the user) before the next test; QZone keeps the first
     * activity that asked for it (StartActivity does), and one left from another test lives in another app.
     */
    @After
    public void freshQZone() {
        Jobs.settle(200);
        Jobs.dropQZone();
    }

    /** The guide on the first launch goes on when tapped; a later launch of a signed-in user goes straight on. */
    @Test
    public void start() {
        // Built before this test creates any user, so the guide layout is visible.
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.guide_layout).getVisibility());
        Jobs.settle(300);
        // After 300 ms of settling nothing has been started: the guide waits for a tap and does
        // not move on by itself.
        assertEquals(null, shadowOf(first).getNextStartedActivity());
        GuideImageView guide = first.findViewById(R.id.guide_view_pager);
        // Paging to item 2 and tapping the pager's last child is the tap that leaves the guide;
        // LoginEntranceActivity must come next.
        guide.setCurrentItem(2);
        Jobs.settle(100);
        guide.getChildAt(guide.getChildCount() - 1).performClick();
        Jobs.started(first, LoginEntranceActivity.class);
        // Leaving the guide also stores an active_sn preference, and the wait ends once that value
        // is no longer empty.
        Jobs.idleUntil(() -> !SharePersistent.getInstance().getPerference(app, "active_sn").isEmpty());

        String uid = Jobs.newUser("starter");
        // Overwriting the nick locally lets the later launch prove it fetched the profile again:
        // the wait below ends only when the server's nick, starter, replaces stale.
        UserInfo.getInstance(app).nick = "stale";
        StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With a signed-in user the guide stays gone and MainActivity follows directly.
        assertEquals(View.GONE, later.findViewById(R.id.guide_layout).getVisibility());
        Jobs.started(later, MainActivity.class);
        Jobs.idleUntil(() -> "starter".equals(UserInfo.getInstance(app).nick));
        assertEquals(uid, UserInfo.getInstance(app).userid);
    }

    /** QQ and Sina Weibo sign-in create the user on the server and lead a new user to the friend guide. */
    @Test
    public void loginEntrance() {
        LoginEntranceActivity qq = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
        // touch sends real down and up events rather than calling performClick, which does not
        // dispatch any touch events to the view.
        touch(qq.findViewById(R.id.a_login_entrance_qq_login));
        Jobs.started(qq, NoteWorthyFollowActivity.class);
        String qqUser = UserInfo.getInstance(app).userid;
        // The server record is fetched by the number parsed from the stored userid, so userid must
        // be a decimal string; its nick must equal the one saved locally.
        Users.User server = Jobs.call(WebAPI.getUserInfo(app, Integer.parseInt(qqUser), qqUser), UserInfoBean.class).userBean;
        assertEquals(UserInfo.getInstance(app).nick, server.nick);
        // fc is pinned at 2 after the QQ path and at 1 after the Sina path below.
        assertEquals(2, UserInfo.getInstance(app).fc);

        // Logging out first makes the Sina sign-in produce its own account; the last check of this
        // block proves its userid differs from the QQ one.
        UserInfo.getInstance(app).logout();
        LoginEntranceActivity sina = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
        touch(sina.findViewById(R.id.a_login_entrance_sina_login));
        Intent friends = Jobs.started(sina, SinaFriendsActivity.class);
        // The default of 0 in getIntExtra means a missing sina_activity_state extra fails the
        // check instead of passing as 1.
        assertEquals(1, friends.getIntExtra("sina_activity_state", 0));
        assertEquals(1, UserInfo.getInstance(app).fc);
        assertTrue(SinaWeibo.isTokenCorrect(app));
        assertFalse(qqUser.equals(UserInfo.getInstance(app).userid));

        // The remaining entrance buttons are tried on the same activity: the own-account login
        // returning RESULT_OK must finish the entrance, and the mobile button opens phone
        // registration.
        touch(sina.findViewById(R.id.a_login_entrance_cyveren_login));
        Intent own = Jobs.started(sina, LoginActivity.class);
        // The result is delivered by hand because the started LoginActivity never actually runs.
        shadowOf(sina).receiveResult(own, Activity.RESULT_OK, null);
        assertTrue(sina.isFinishing());
        touch(sina.findViewById(R.id.a_login_entrance_mobile_regist));
        Jobs.started(sina, RegistByPhoneActivity.class);
    }

    /** The right password logs in and opens the main screen; a wrong one shows the server's message; an empty field is refused. */
    @Test
    public void login() {
        String uid = Jobs.newUser("lena");
        String email = UserInfo.getInstance(app).email;
        UserInfo.getInstance(app).logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = login.findViewById(R.id.login_edittext_email);
        EditText password = login.findViewById(R.id.login_edittext_password);
        // Both fields are still empty, so the format check refuses at once and its toast is read
        // with no wait.
        login.findViewById(R.id.confirm).performClick();
        assertEquals("手机号/邮箱格式不正确喔", ShadowToast.getTextOfLatestToast());

        account.setText(email);
        password.setText("wrong-one");
        login.findViewById(R.id.confirm).performClick();
        // A wrong password reaches the server, and the toast carries the server's fail message, so
        // the test waits for it.
        Jobs.idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must leave the screen open and nothing stored as signed in.
        assertFalse(login.isFinishing());
        assertFalse(UserInfo.getInstance(app).hasLogin());

        password.setText("secret1");
        login.findViewById(R.id.confirm).performClick();
        Jobs.started(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(uid, UserInfo.getInstance(app).userid);
        // Dropping the cached UserInfo and loading it again proves the login was persisted, not
        // only held in memory.
        UserInfo.instance = null;
        assertEquals(uid, UserInfo.getInstance(app).userid);
        assertEquals("lena", UserInfo.getInstance(app).nick);
    }

    /** Register by phone with the SMS code; the account exists and is signed in; the same number again offers the login. */
    @Test
    public void registerByPhone() {
        // An 11-digit number unique per run: 13 followed by the first nine digits of
        // System.nanoTime(), e.g. 123456789012345 gives 13123456789.
        String mobile = "13" + String.valueOf(System.nanoTime()).substring(0, 9);
        RegistByPhoneActivity phone = Robolectric.buildActivity(RegistByPhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.a_regist_by_phone_EditText_phone)).setText(mobile);
        phone.findViewById(R.id.a_regist_by_phone_Button_next).performClick();
        // Jobs.started without a class returns whichever intent was started; its regist_mobile
        // extra carries the typed number to the next step.
        Intent next = Jobs.started(phone);
        assertEquals(mobile, next.getStringExtra("regist_mobile"));
        // The captcha is the stub server's last code for this number, so the next button must
        // already have asked for a code before it is read.
        RegistByPhoneAddInfoActivity info = Jobs.open(RegistByPhoneAddInfoActivity.class, next);
        ((EditText) info.findViewById(R.id.a_regist_by_phone_add_info_EditText_captcha)).setText(stubserver.StubServer.lastCode(mobile));
        ((EditText) info.findViewById(R.id.a_regist_by_phone_add_info_EditText_pw)).setText("phone-pw");
        ((EditText) info.findViewById(R.id.a_regist_by_phone_add_info_EditText_nick)).setText("mo");
        info.findViewById(R.id.a_regist_by_phone_add_info_Button_confirm).performClick();
        Jobs.started(info, MainActivity.class);
        String uid = UserInfo.getInstance(app).userid;
        // The server copy, not only the local UserInfo, must hold the nick and mobile typed in.
        Users.User server = Jobs.call(WebAPI.getUserInfo(app, Integer.parseInt(uid), uid), UserInfoBean.class).userBean;
        assertEquals("mo", server.nick);
        assertEquals(mobile, server.mobile);

        // Registering the same number again is refused with a dialog, and its positive button
        // leads to LoginActivity with the number passed in the same regist_mobile extra.
        RegistByPhoneActivity again = Robolectric.buildActivity(RegistByPhoneActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.a_regist_by_phone_EditText_phone)).setText(mobile);
        again.findViewById(R.id.a_regist_by_phone_Button_next).performClick();
        dialog("该手机号已注册，请直接登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = Jobs.started(again, LoginActivity.class);
        assertEquals(mobile, login.getStringExtra("regist_mobile"));
    }

    /** Register by e-mail; the account exists and the app is signed in to it. */
    @Test
    public void registerByEmail() {
        String email = "e" + System.nanoTime() + "@yummy.test";
        RegistByPhoneActivity phone = Robolectric.buildActivity(RegistByPhoneActivity.class).setup().get();
        // E-mail registration is reached through the phone screen's button rather than started
        // directly.
        phone.findViewById(R.id.a_regist_by_phone_Button_emailRegist).performClick();
        RegistByEmailActivity reg = Jobs.open(RegistByEmailActivity.class, Jobs.started(phone));
        ((EditText) reg.findViewById(R.id.a_regisr_by_email_EditText_email)).setText(email);
        ((EditText) reg.findViewById(R.id.a_regisr_by_email_EditText_pw)).setText("mail-pw");
        ((EditText) reg.findViewById(R.id.a_regisr_by_email_EditText_nick)).setText("em");
        reg.findViewById(R.id.a_regisr_by_email_Button_regist).performClick();
        Jobs.started(reg, MainActivity.class);
        assertEquals(email, UserInfo.getInstance(app).email);
        String uid = UserInfo.getInstance(app).userid;
        // Jobs.login with the new credentials must return the same userid the app stored, so the
        // password reached the server.
        assertEquals(uid, Jobs.login(email, "mail-pw"));
    }

    /** A logged-out tap in a diary list opens the register screen; its e-mail sign-up signs in and opens the contacts guide. */
    @Test
    public void registerFromDiaryList() {
        // The entrance activity only hosts the diary item view; no user is signed in here.
        LoginEntranceActivity host = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
        Diaries intro = Jobs.call(WebAPI.getIntroDiaries(app), Diaries.class);
        // TYPE_UNLOGIN builds the item as a logged-out viewer sees it, from the first intro diary
        // on the server, so tapping its comment area starts registration.
        View item = HomeListDiaryItemWidget.getView(HomeListDiaryItemWidget.TYPE_UNLOGIN, host, null, 0, null, 0,
                intro.diaries.get(0), 0);
        item.findViewById(R.id.comment_layout).performClick();
        RegistActivity reg = Jobs.open(RegistActivity.class, Jobs.started(host));

        String email = "r" + System.nanoTime() + "@yummy.test";
        ((EditText) reg.findViewById(R.id.regist_edittext_email)).setText(email);
        ((EditText) reg.findViewById(R.id.regist_edittext_password)).setText("old-pw");
        ((EditText) reg.findViewById(R.id.regist_edittext_nickname)).setText("rita");
        reg.findViewById(R.id.confirm).performClick();
        Intent guide = Jobs.started(reg, ContactUserActivity.class);
        // This register path opens the contacts guide in state 1 and finishes the register screen.
        assertEquals(1, guide.getIntExtra("contact_activity_state", 0));
        assertTrue(reg.isFinishing());
        assertEquals(UserInfo.getInstance(app).userid, Jobs.login(email, "old-pw"));
    }

    /** An SNS id nobody has bound is bound to a new account (Sina) or to an existing one (QQ). */
    @Test
    public void bindSocialAccount() {
        RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
        // Tapping Sina on the register screen leads straight to binding, with channel "1" and the
        // Weibo id in login_auid.
        reg.findViewById(R.id.login_layout_sina).performClick();
        Intent bind = Jobs.started(reg);
        assertEquals("1", bind.getStringExtra("login_channel"));
        String weiboId = bind.getStringExtra("login_auid");
        BindCyverenEmailActivity fresh = Jobs.open(BindCyverenEmailActivity.class, bind);
        String email = "b" + System.nanoTime() + "@yummy.test";
        // An id with no binding yet shows the new-account form by default.
        assertTrue(fresh.findViewById(R.id.bind_new_email_btn).isShown());
        ((EditText) fresh.findViewById(R.id.bind_new_email)).setText(email);
        ((EditText) fresh.findViewById(R.id.bind_new_password)).setText("bind-pw");
        ((EditText) fresh.findViewById(R.id.bind_new_nick)).setText("bea");
        fresh.findViewById(R.id.bind_new_email_btn).performClick();
        Jobs.started(fresh, SinaFriendsActivity.class);
        String newUser = UserInfo.getInstance(app).userid;
        // checkHasBinding must now map the Weibo id on channel "1" to the account just created.
        assertEquals(newUser, Jobs.call(WebAPI.checkHasBinding(app, weiboId, "1"), UserLoginBean.class).user_id);
        assertEquals(newUser, Jobs.login(email, "bind-pw"));

        // Accounts from Jobs.newUser log in with secret1, as the login test shows, and that
        // password binds the QQ id to this existing account.
        String old = Jobs.newUser("olga");
        String oldEmail = UserInfo.getInstance(app).email;
        UserInfo.getInstance(app).logout();
        reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
        reg.findViewById(R.id.login_layout_qq).performClick();
        // The QQ path first starts TAuthView; after that is opened, the register screen starts the
        // binding screen, read by the second Jobs.started call.
        Jobs.open(TAuthView.class, Jobs.started(reg));
        bind = Jobs.started(reg);
        assertEquals("2", bind.getStringExtra("login_channel"));
        BindCyverenEmailActivity existing = Jobs.open(BindCyverenEmailActivity.class, bind);
        // old_layout switches the binding screen to the existing-account form.
        existing.findViewById(R.id.old_layout).performClick();
        assertTrue(existing.findViewById(R.id.bind_old_email_btn).isShown());
        ((EditText) existing.findViewById(R.id.bind_old_email)).setText(oldEmail);
        ((EditText) existing.findViewById(R.id.bind_old_password)).setText("secret1");
        existing.findViewById(R.id.bind_old_email_btn).performClick();
        Jobs.started(existing, NoteWorthyFollowActivity.class);
        assertEquals(old, UserInfo.getInstance(app).userid);
        assertEquals(old, Jobs.call(WebAPI.checkHasBinding(app, bind.getStringExtra("login_auid"), "2"), UserLoginBean.class).user_id);
    }

    /** Reset the password by SMS code from the login screen; the new password logs in, the old one no longer does. */
    @Test
    public void resetPassword() {
        String mobile = "15" + String.valueOf(System.nanoTime()).substring(0, 9);
        // The account is made through WebAPI directly: an SMS code is requested, then the user is
        // registered with an empty e-mail, this mobile and that code.
        Jobs.call(WebAPI.getMobileRegistVerifyCode(app, mobile), SimpleBean.class);
        Jobs.call(WebAPI.getUserRegist(app, "", mobile, "old-pw", "ross", 1, stubserver.StubServer.lastCode(mobile)), RegistUserBean.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_email)).setText(mobile);
        // The typed number travels on to the reset screen, and the captcha screen receives it as
        // reset_password_account.
        login.findViewById(R.id.forget_password).performClick();
        ResetPasswordActivity reset = Jobs.open(ResetPasswordActivity.class, Jobs.started(login));
        reset.findViewById(R.id.a_reset_password_Button_submit).performClick();
        Intent byCode = Jobs.started(reset);
        assertEquals(mobile, byCode.getStringExtra("reset_password_account"));
        ResetPasswordByCaptchaActivity captcha = Jobs.open(ResetPasswordByCaptchaActivity.class, byCode);
        ((EditText) captcha.findViewById(R.id.a_reset_password_by_captcha_EditText_captcha)).setText(stubserver.StubServer.lastCode(mobile));
        ((EditText) captcha.findViewById(R.id.a_reset_password_by_captcha_EditText_pw)).setText("new-pw");
        captcha.findViewById(R.id.a_reset_password_by_captcha_Button_confirm).performClick();
        Jobs.idleUntil(captcha::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());
        // The captcha screen's RESULT_OK is forwarded to the reset screen by hand, which must then
        // finish as well.
        shadowOf(reset).receiveResult(byCode, Activity.RESULT_OK, null);
        assertTrue(reset.isFinishing());

        // After the new password is tried through Jobs.login, the app is logged out, so the
        // refusal of the old password on the fresh login screen comes from the server.
        Jobs.login(mobile, "new-pw");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UserInfo.getInstance(app).logout();
        ((EditText) again.findViewById(R.id.login_edittext_email)).setText(mobile);
        ((EditText) again.findViewById(R.id.login_edittext_password)).setText("old-pw");
        again.findViewById(R.id.confirm).performClick();
        Jobs.idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserInfo.getInstance(app).hasLogin());
    }

    /** The friend guide finds contacts on the server and follows them all, invites the other by SMS, then follows a noteworthy user; both follows reach the server. */
    @Test
    public void friendGuideContacts() {
        // The friend registers with a unique number starting 18; only that contact is a user on
        // the server.
        String mobile = "18" + String.valueOf(System.nanoTime()).substring(0, 9);
        Jobs.call(WebAPI.getMobileRegistVerifyCode(app, mobile), SimpleBean.class);
        int friend = Jobs.call(WebAPI.getUserRegist(app, "", mobile, "pw1234", "fiona", 1, stubserver.StubServer.lastCode(mobile)),
                RegistUserBean.class).user_id;
        // Jobs.newUser signs this test's own user in; the parsed id reads its follow list from the
        // server.
        int me = Integer.parseInt(Jobs.newUser("guide"));
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList("display_name", "data1", "sort_key", "raw_contact_id"));
        // The friend's number is stored with a space after three digits, e.g. 18123456789 as 181
        // 23456789, and the guide is still expected to match it; the second contact's number
        // belongs to no user.
        contacts.setResults(new Object[][] {{"Fiona", mobile.substring(0, 3) + " " + mobile.substring(3), "fiona", 1},
                {"Nobody", "13000000000", "nobody", 2}});
        // Queries on the phone data URI get this cursor, so the guide sees exactly these two
        // contacts.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);

        ContactUserActivity guide = Robolectric.buildActivity(ContactUserActivity.class).setup().get();
        ((EditText) guide.findViewById(R.id.phone_number_text)).setText("13100000000");
        guide.findViewById(R.id.find_contact_button).performClick();
        ListView list = guide.findViewById(R.id.user_list);
        // The contacts fill the list before the server's answer names the one who joined.
        Jobs.idleUntil(() -> list.isShown() && "fiona".equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.contact_item_name)).getText().toString()));
        // Row 0 is the matched friend; its follow-all button must put the friend's id into the
        // server's follow list.
        View first = list.getAdapter().getView(0, null, list);
        first.findViewById(R.id.contact_all_follow).performClick();
        Jobs.idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Jobs.follows(me).contains(friend));
        // Row 1 is the contact without an account; its invite button sends a multipart SMS to that
        // number whose joined parts equal the sentence SNSHelper builds.
        list.getAdapter().getView(1, null, list).findViewById(R.id.contact_item_invite).performClick();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13000000000", sms.getDestinationAddress());
        assertEquals(SNSHelper.buildInviteSentence(2, ""), String.join("", sms.getParts()));

        ((ViewGroup) guide.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
        // The title bar's first right-hand child moves on to the noteworthy users.
        NoteWorthyFollowActivity noteworthy = Jobs.open(NoteWorthyFollowActivity.class, Jobs.started(guide));
        ListView users = noteworthy.findViewById(R.id.noteworthy_follow_list);
        Jobs.idleUntil(() -> users.getAdapter().getCount() > 0);
        // The list is compared with a direct getNoteWorthy call, so both must return the users in
        // the same order for row 0 to match.
        List<NoteWorthyUsers.NoteWorthyUser> shown = Jobs.call(WebAPI.getNoteWorthy(app), NoteWorthyUsers.class).users;
        int picked = shown.get(0).user_id;
        View row = users.getAdapter().getView(0, null, users);
        assertEquals(shown.get(0).nick, ((TextView) row.findViewById(R.id.noteworthy_follow_name_text)).getText().toString());
        row.findViewById(R.id.friendship_view_addfollow).performClick();
        // The row's followed view turning visible marks the local update, and the server's follow
        // list is checked after it.
        Jobs.idleUntil(() -> row.findViewById(R.id.friendship_view_followed).getVisibility() == View.VISIBLE);
        assertTrue(Jobs.follows(me).contains(picked));
        // Finishing asks for confirmation until a follow is counted; the row's listener counts it just after the row's update.
        Jobs.idleUntil(() -> ReflectionHelpers.<Integer>getField(noteworthy, "followCount") > 0);
        ((ViewGroup) noteworthy.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
        Jobs.started(noteworthy, MainActivity.class);
    }

    /** After a Sina sign-in the guide lists the Weibo friends who joined and follows one; Renren friends who joined are found too. */
    @Test
    public void friendGuideSocial() throws Exception {
        // The first Sina sign-in creates the account that later appears as a joined friend; its
        // app id, Weibo id and nick are kept for the checks.
        LoginEntranceActivity entrance = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
        touch(entrance.findViewById(R.id.a_login_entrance_sina_login));
        Jobs.started(entrance);
        int joined = Integer.parseInt(UserInfo.getInstance(app).userid);
        String joinedWeibo = SinaWeibo.userId, joinedNick = UserInfo.getInstance(app).nick;
        RenrenFriendsActivity joinedRenren = Robolectric.buildActivity(RenrenFriendsActivity.class).setup().get();
        // The same account signs in to Renren and binds its Renren uid on channel "3", so Renren
        // lists it as joined too.
        Jobs.oauthSignIn(joinedRenren);
        Jobs.idleUntil(() -> new RenrenOAuthObject(app).isSessionKeyValid(app));
        Jobs.call(WebAPI.getBindSocialAccount(app, "3", "" + new RenrenOAuthObject(app).getCurrentUid(), "", "0", ""), SimpleBean.class);

        // After logging out, a second Sina sign-in gives a new app user whose id is me.
        UserInfo.getInstance(app).logout();
        entrance = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
        touch(entrance.findViewById(R.id.a_login_entrance_sina_login));
        Intent sinaGuide = Jobs.started(entrance);
        int me = Integer.parseInt(UserInfo.getInstance(app).userid);
        // The signed-in Weibo account follows the first one through the Weibo API so it shows up
        // among its friends; the listener stores the response in an AtomicReference, and the wait
        // ends once it is set.
        WeiboParameters follow = WeiboHelper.getWeiboParameters();
        follow.add("uid", joinedWeibo);
        AtomicReference<String> followed = new AtomicReference<>();
        new AsyncWeiboRunner(Weibo.getInstance()).request(app, "https://api.weibo.com/2/friendships/create.json", follow, "POST",
                new AsyncWeiboRunner.RequestListener() {
                    public void onComplete(String response) {
                        followed.set(response);
                    }

                    public void onIOException(java.io.IOException e) {
                    }

                    public void onError(WeiboException e) {
                    }
                });
        Jobs.idleUntil(() -> followed.get() != null);
        SinaFriendsActivity sina = Jobs.open(SinaFriendsActivity.class, sinaGuide);
        ListView list = sina.findViewById(R.id.user_list);
        // firstHeader yields null until the list has a header row, so the wait polls until the
        // joined-friends header tops the list.
        Jobs.idleUntil(() -> "已加入的新浪微博好友".equals(firstHeader(list)));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(joinedNick, ((TextView) row.findViewById(R.id.user_listitem_simple_name)).getText().toString());
        row.findViewById(R.id.friendship_view_addfollow).performClick();
        Jobs.idleUntil(() -> Jobs.follows(me).contains(joined));

        // The Renren screen is opened in renren_activity_state 1 and signed in through OAuth
        // before its list loads.
        RenrenFriendsActivity renren = Jobs.open(RenrenFriendsActivity.class, new Intent(app, RenrenFriendsActivity.class)
                .putExtra("renren_activity_state", 1));
        Jobs.oauthSignIn(renren);
        ListView renrenList = renren.findViewById(R.id.user_list);
        Jobs.idleUntil(() -> "已加入的人人网好友".equals(firstHeader(renrenList)));
        View first = renrenList.getAdapter().getView(0, null, renrenList);
        assertEquals(joinedNick, ((TextView) first.findViewById(R.id.user_listitem_simple_name)).getText().toString());
        assertEquals(1, renrenList.getAdapter().getCount()); // the joined friend is no longer offered an invite
    }

    /** A fail envelope's message reaches the user: a taken e-mail, an unknown account to reset, a wrong password to bind. */
    @Test
    public void failMessages() {
        // An account from Jobs.newUser supplies an e-mail that is already registered.
        Jobs.newUser("taken");
        String taken = UserInfo.getInstance(app).email;
        UserInfo.getInstance(app).logout();
        RegistByEmailActivity reg = Robolectric.buildActivity(RegistByEmailActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.a_regisr_by_email_EditText_email)).setText(taken);
        ((EditText) reg.findViewById(R.id.a_regisr_by_email_EditText_pw)).setText("pw");
        ((EditText) reg.findViewById(R.id.a_regisr_by_email_EditText_nick)).setText("nick");
        reg.findViewById(R.id.a_regisr_by_email_Button_regist).performClick();
        // The dialog must carry the server's message for a taken address, and the register screen
        // stays open.
        dialog("该邮箱已注册").dismiss();
        assertFalse(reg.isFinishing());

        // Reset is started straight from an intent with an unknown address: the message dialog
        // appears and no captcha screen is started.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("reset_password_account", "nobody" + System.nanoTime() + "@yummy.test")).setup().get();
        reset.findViewById(R.id.a_reset_password_Button_submit).performClick();
        dialog("该账号不存在");
        assertEquals(null, shadowOf(reset).getNextStartedActivity());

        // Binding with a random auid and a wrong password for a real account shows the server's
        // fail toast and signs no one in.
        BindCyverenEmailActivity bind = Robolectric.buildActivity(BindCyverenEmailActivity.class,
                new Intent().putExtra("login_auid", "auid" + System.nanoTime()).putExtra("login_channel", "1")).setup().get();
        bind.findViewById(R.id.old_layout).performClick();
        ((EditText) bind.findViewById(R.id.bind_old_email)).setText(taken);
        ((EditText) bind.findViewById(R.id.bind_old_password)).setText("not-it");
        bind.findViewById(R.id.bind_old_email_btn).performClick();
        Jobs.idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserInfo.getInstance(app).hasLogin());
    }

    /** MainActivity checks the stored sign 20 s after start: a valid one keeps the user; an invalid one logs out with the server's message. */
    @Test
    public void signCheck() {
        Jobs.newUser("signer");
        // The controller is kept so the activity can still be checked after the delayed check has
        // run.
        ActivityController<MainActivity> valid = Robolectric.buildActivity(MainActivity.class).setup();
        Jobs.settle(300);
        // Advancing the main looper 21 s passes the 20 s delay of the sign check; the settles
        // around it let the request go out and its answer come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Jobs.settle(1500);
        assertTrue(UserInfo.getInstance(app).hasLogin());
        assertFalse(valid.get().isFinishing());

        // Changing only the local sign makes the server reject it at the next check.
        UserInfo.getInstance(app).sign = "not-the-sign";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Jobs.idleUntil(main::isFinishing);
        assertFalse(UserInfo.getInstance(app).hasLogin());
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // Started activities are drained one by one until LoginActivity turns up or none remain,
        // so a null afterwards means LoginActivity was never started.
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
    }

    /** The section header over the first row of a friends list (null while it has none or its lists change). */
    static String firstHeader(ListView list) {
        // Any runtime failure, such as a null or empty adapter or a row without a header view, is
        // read as no header yet, so idleUntil keeps polling.
        try {
            return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.user_listitem_simple_header)).getText().toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A tap (down and up) in the middle of the view. */
    static void touch(View v) {
        // The view's window position plus half its size gives the centre, e.g. a 300×80 view at
        // (100, 200) is tapped at (250, 240).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // ACTION_DOWN at time 0 and ACTION_UP at 10 ms form one short tap, and idling the main
        // looper afterwards runs whatever the tap posted.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a message dialog (not the progress one) and checks its text. */
    static AlertDialog dialog(String message) {
        // ProgressDialog extends AlertDialog, so the latest dialog may be the progress spinner;
        // the wait skips it and ends only when a showing message dialog is the latest.
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(shown).getMessage());
        return shown;
    }
}
