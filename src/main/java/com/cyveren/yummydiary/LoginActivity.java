/*
 * Login screen that checks the account and password fields, signs in through LoginModel and, on
 * success, opens MainActivity on tab index 1. LoginModel's callbacks post message 1 (success) or
 * message 2 (failure, with its text) to handler, so the screen updates happen on the thread that
 * created handler. On success a user-info request runs in the background, copying profile fields
 * and counts into the UserInfo singleton and saving it, while the activity starts MainActivity and
 * finishes without waiting for it. The screen also links to password reset and phone registration,
 * and a successful registration closes it.
 */
package com.cyveren.yummydiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.widget.TitleBar;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends BaseActivity {
    public static String CHANNEL_SINA = "1";
    public static String CHANNEL_QZONE = "2";
    public static String CHANNEL_RENREN = "3";
    public static String CHANNEL_TENCENT = "5";
    private TextView forgetPassword;
    private EditText emailEdit;
    private EditText passwordEdit;
    private LoginModel loginModel;
    /**
     * Request code for the registration screen, checked in onActivityResult.
     */
    private final int ACTION_REGIST = 1;

    /**
     * Built during field initialisation, so it is bound to the looper of the thread that creates
     * the activity; what 1 means success, what 2 means failure with the message in obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Common.dismissProgress();
                Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                // Any exception thrown while starting the request, such as a NumberFormatException
                // when userid is not numeric, is caught so that the login still proceeds.
                try {
                    getUserInfo();
                } catch (Exception e) {

                }
                LoginManager.logInManager();

                setResult(Activity.RESULT_OK);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("tab_bar_index", 1);
                // CLEAR_TOP removes any activities above an existing MainActivity in its task, so
                // the user lands on it directly.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finish();
            } else if (msg.what == 2) {// 登录失败
                Common.dismissProgress();
                Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_login);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);
        TextView title = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        title.setText("登录");
        titleBar.addLeftView(title);
        forgetPassword = (TextView) findViewById(R.id.forget_password);
        forgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reset screen is prefilled with the account currently typed, trimmed.
                startActivity(new Intent(App.app, ResetPasswordActivity.class).putExtra("reset_password_account",
                        emailEdit.getEditableText().toString().trim()));

            }
        });

        emailEdit = (EditText) findViewById(R.id.login_edittext_email);
        passwordEdit = (EditText) findViewById(R.id.login_edittext_password);
        Button loginButton = (Button) findViewById(R.id.confirm);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email = emailEdit.getEditableText().toString().trim();
                // Only a zero-length password is rejected here. loginCyveren trims it before
                // sending, so a whitespace-only entry is sent as empty.
                String password = passwordEdit.getEditableText().toString();
                // Only emptiness is checked here; the trimmed account must contain at least one
                // character.
                if (email == null || email.length() == 0) {
                    showMessage("手机号/邮箱格式不正确喔");
                    return;
                } else if (password == null || password.length() == 0) {
                    showMessage("密码不能为空喔");
                    return;
                }
                // loginCyveren reads both fields again rather than taking these checked values.
                loginCyveren();

            }
        });

        findViewById(R.id.regist_new_account).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistByPhoneActivity.class);
                startActivityForResult(intent, ACTION_REGIST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful registration also closes this screen.
        if (requestCode == ACTION_REGIST && resultCode == Activity.RESULT_OK) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so a "regist_mobile" extra in the launching intent resets the
        // account field each time the screen returns to the foreground.
        if (getIntent().getStringExtra("regist_mobile") != null
                && getIntent().getStringExtra("regist_mobile").length() != 0) {
            String email = getIntent().getStringExtra("regist_mobile");
            emailEdit.setText(email);
        }
    }

    private void getUserInfo() {
        // The current userid in UserInfo is passed both parsed as an int and as the raw string.
        WebAPI.getUserInfo(context, Integer.parseInt(UserInfo.getInstance(context).userid),
                UserInfo.getInstance(context).userid).startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {

            @Override
            public void onResult(Bean result) {
                UserInfoBean userInfoBean = (UserInfoBean) result;
                Users.User bean = userInfoBean.userBean;

                // An id of zero or an empty nick or photo leaves the stored value unchanged, while
                // the five counts are always overwritten.
                if (bean.user_id != 0) {
                    UserInfo.getInstance(LoginActivity.this).userid = "" + bean.user_id;
                }

                if (!Tools.isEmptyString(bean.nick)) {
                    UserInfo.getInstance(LoginActivity.this).nick = bean.nick;
                }

                if (!Tools.isEmptyString(bean.user_photo)) {
                    UserInfo.getInstance(LoginActivity.this).userPhoto = bean.user_photo;
                }
                UserInfo.getInstance(LoginActivity.this).setUserFriendsCount(LoginActivity.this.context,
                        bean.following_count);
                UserInfo.getInstance(LoginActivity.this).setUserDiaryCount(LoginActivity.this.context,
                        bean.diaries_count);
                UserInfo.getInstance(LoginActivity.this).setUserFollowerCount(LoginActivity.this.context,
                        bean.followers_count);
                UserInfo.getInstance(LoginActivity.this).setUserFavorLocationsCount(LoginActivity.this.context,
                        bean.favor_locations_count);
                UserInfo.getInstance(LoginActivity.this).setUserFavorDiariesCount(LoginActivity.this.context,
                        bean.favor_diaries_count);

                // Saved once, after all fields are set, so the stored profile is written in a
                // single step.
                UserInfo.getInstance(LoginActivity.this).save(context);
            }

            // Failures are ignored and UserInfo keeps whatever it held before.
            @Override
            public void onException(Exception e) {

            }
        });

    }

    private void loginCyveren() {
        String email = emailEdit.getEditableText().toString().trim();
        String password = passwordEdit.getEditableText().toString().trim();

        // The progress dialog is dismissed in handler for both message 1 and message 2.
        Common.showProgress(this, "登录", "正在登录，请稍候。");

        login(this, email, password);

    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理登录请求
     */
    public void login(Activity activity, String email, String password) {
        loginModel = new LoginModel(activity, email, "", password, new LoginModel.LoginListener() {

            @Override
            public void onSuccess(String text) {
                // The callbacks only post messages; all screen changes happen in handleMessage.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailed(String text) {
                handler.sendMessage(Message.obtain(handler, 2, text));
            }
        });
        loginModel.login();
    }

    @Override
    protected boolean needLogin() {
        return false;
    }

}
