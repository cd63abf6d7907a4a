/*
 * Runs the second step of phone registration: it collects the SMS code, password and nickname,
 * registers the account, then logs in with the same mobile number and password. The main-thread
 * handler is shared by everything here. It turns the background Timer's once-a-second messages
 * into countdown label updates, and every network callback posts onto it before touching views.
 * onCreate must call initUI, which finds resend and vcode, before countDown runs or the SMS
 * receiver is registered. onDestroy undoes all of this by clearing the handler, the timer and the
 * receiver.
 */
package com.cyveren.yummydiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.LoginModel;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.RegistUserBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.MobileRegistVerifyCode;
import com.cyveren.yummydiary.common.SMSMessageMacther;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机号注册-->验证码,密码,昵称
 */
public class RegistByPhoneAddInfoActivity extends BaseActivity {

    /**
     * Serves as both the countdown label and the resend button; it is enabled again only when the
     * countdown reaches zero.
     */
    private TextView resend;
    private EditText vcode;
    /**
     * Seconds loaded into curTime when a countdown starts; countDown writes its first label "(60)"
     * as a literal, separately from this field.
     */
    private final int initTime = 60;
    /**
     * Remaining seconds, reset by countDown's delayed runnable and decremented only inside
     * handleMessage on the main thread.
     */
    private int curTime = 0;
    /**
     * Timer and task exist only while a countdown runs; cancelTime sets both back to null.
     */
    private Timer timer;
    private TimerTask task;
    /**
     * Mobile number taken from the "regist_mobile" extra and reused for resend, registration,
     * login and the fallback LoginActivity.
     */
    private String mobileContent;

    /**
     * Sent as-is with the registration request; nothing in this class changes it.
     */
    private int gender = 1;

    // 接受短信广播
    private SmsReceiver smsReceiver;

    /**
     * Created with no Looper argument while the activity is built, so it handles messages on the
     * main thread that constructs it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each message is one tick: with curTime 60 the first tick shows "(59)", the 60th
            // shows "(0)", and the 61st enables the button and stops the timer.
            if (curTime > 0) {
                resend.setText("重新发送 (" + (--curTime) + ")");
            } else {
                resend.setText("重新发送 ");
                resend.setEnabled(true);
                resend.setTextColor(getResources().getColor(R.color.text_red));
                cancelTime();
            }
        }

    };
    /**
     * Result code handed to the title bar's back view through showBackSetResuleView.
     */
    private final int BACKPRESS_RESULT_CODE = 100;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_regist_by_phone_add_info);

        initUI();

        // Listens for SMS_RECEIVED at the highest priority so the code can be filled in
        // automatically; it is registered after initUI so vcode already exists when onReceive
        // runs.
        IntentFilter localIntentFilter =
                new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        localIntentFilter.setPriority(Integer.MAX_VALUE);
        smsReceiver = new SmsReceiver();
        registerReceiver(smsReceiver, localIntentFilter);
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        leftView.setText("注册");
        titleBar.addLeftView(leftView);
        titleBar.showBackSetResuleView(context, BACKPRESS_RESULT_CODE);

        mobileContent = getIntent().getStringExtra("regist_mobile");

        // 提示短信内容
        ((TextView) findViewById(R.id.a_regist_by_phone_add_info_TextView_prompt)).setText("我们已给你的手机号码 " + mobileContent + " 发送一条验证短信。");

        // 清空密码
        final Button passwordClear = (Button) findViewById(R.id.a_regist_by_phone_add_info_Button_pwClear);

        // 验证码
        vcode = (EditText) findViewById(R.id.a_regist_by_phone_add_info_EditText_captcha);
        // 登录密码
        final EditText password = (EditText) findViewById(R.id.a_regist_by_phone_add_info_EditText_pw);
        // 昵称 
        final EditText nickname = (EditText) findViewById(R.id.a_regist_by_phone_add_info_EditText_nick);

        // Shows the clear button only while the password field has text.
        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                s.toString().trim();
                // Visibility follows the untrimmed length, so a password made only of spaces still
                // shows the clear button.
                if (s.length() > 0) {
                    passwordClear.setVisibility(View.VISIBLE);
                } else {
                    passwordClear.setVisibility(View.INVISIBLE);
                }
            }
        });
        passwordClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                password.setText("");
            }
        });

        // 重新发送
        resend = (TextView) findViewById(R.id.a_regist_by_phone_add_info_TextView_resend);
        // The screen opens with resend locked, matching the prompt that says a code was already
        // sent.
        countDown();
        resend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCaptcha(mobileContent);
            }
        });

        // 确定注册
        findViewById(R.id.a_regist_by_phone_add_info_Button_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The password is deliberately not trimmed, so any space in it reaches hasKongge
                // and is rejected.
                String vcodeContent = vcode.getEditableText().toString().trim();
                String passwordContent = password.getEditableText().toString();
                String nicknameContent = nickname.getEditableText().toString().trim();
                if (Tools.isEmptyString(vcodeContent)) {
                    showDialog("验证码不能为空喔");
                    return;
                }
                // The space check runs before the empty check, so " " gets the space message; no
                // length check is made here despite the 6-20 wording.
                if (hasKongge(passwordContent)) {
                    showDialog("密码长度为6-20位，不能有空格喔");
                    return;
                }
                if (Tools.isEmptyString(passwordContent)) {
                    showDialog("登录密码不能为空喔");
                    return;
                }
                if (Tools.isEmptyString(nicknameContent)) {
                    showDialog("昵称不能为空喔");
                    return;
                }
                userRegist(vcodeContent, passwordContent, nicknameContent);
            }

        });
    }

    /**
     * Only the ASCII space character counts; tabs and other whitespace pass.
     */
    private boolean hasKongge(String passwordContent) {
        return passwordContent.indexOf(" ") != -1;
    }

    // 重新发送
    protected void getCaptcha(String phoneContent) {
        // The progress dialog stays up until one of the two callbacks below dismisses it.
        Common.showProgress(current, null, null, false);
        // Both callbacks post to handler, so dialog and countdown work runs on the main thread
        // whichever thread calls them.
        MobileRegistVerifyCode verifyCode = new MobileRegistVerifyCode(App.app, phoneContent, new MobileRegistVerifyCode.VerifyCodeListener() {

            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Common.dismissProgress();
                        // A successful resend locks the button again and restarts the 60-second
                        // countdown.
                        countDown();
                    }
                });
            }

            @Override
            public void onFailed(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Common.dismissProgress();
                            if (e instanceof IOException) {
                                showDialog(getResources().getString(R.string.IOExceptionPoint));
                            } else {
                                // Any non-IO exception is cast to WebAPIException; if the cast
                                // fails, the empty catch below swallows it after the progress
                                // dialog is already gone.
                                int code = ((WebAPIException) e).getErrorCode();
                                switch (code) {
                                // Error codes 10001 and 10002 end silently with no dialog.
                                case 10001:
                                case 10002:
                                    break;
                                default:
                                    showDialog(e.getMessage());
                                    break;
                                }
                            }
                        } catch (Exception e2) {
                        }
                    }
                    
                });
            }
        });
        verifyCode.getVerifyCode();
    }

    // 用户注册
    protected void userRegist(final String captchaContent, final String passwordConetnt, final String nicknameConetnt) {
        Common.showProgress(current, null, null, false);
        // Registration sends an empty first argument, the stored mobile number, the raw password,
        // the trimmed nickname, gender and the code.
        Protocol p = WebAPI.getUserRegist(getApplicationContext(), "", mobileContent, passwordConetnt, nicknameConetnt, gender, captchaContent);
        p.startTrans(new Protocol.OnJsonProtocolResult(RegistUserBean.class) {

            @Override
            public void onResult(Bean bean) {
                // Registration succeeded, so the same credentials are used to log in at once; the
                // progress dialog stays up until a login callback dismisses it.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            LoginModel loginModel = new LoginModel(getApplicationContext(), "", mobileContent, passwordConetnt, new LoginModel.LoginListener() {

                                @Override
                                public void onSuccess(String userId) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                Common.dismissProgress();
                                                showMessage("登录成功");
                                                LoginManager.logInManager();
                                                // RESULT_OK is set before finish so the caller sees
                                                // success.
                                                setResult(Activity.RESULT_OK);
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                intent.putExtra("tab_bar_index", 1);
                                                // CLEAR_TOP with SINGLE_TOP brings back an existing
                                                // MainActivity instead of stacking a new one, and
                                                // "tab_bar_index" 1 selects its tab.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(intent);
                                                finish();
                                            } catch (Exception e) {
                                                Logger.w(e);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(String msg) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                Common.dismissProgress();
                                                // The account exists but login failed, so the user
                                                // is sent to LoginActivity with the number in
                                                // "regist_mobile" and this screen finishes as
                                                // cancelled.
                                                startActivity(new Intent(current, LoginActivity.class).putExtra("regist_mobile", mobileContent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                                setResult(Activity.RESULT_CANCELED);
                                                finish();
                                            } catch (Exception e) {
                                                Logger.w(e);
                                            }
                                        }
                                    });
                                }
                            });
                            loginModel.login();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // IO failures get the generic network message; any other exception
                            // shows its own message text.
                            if (e instanceof IOException) {
                                Common.dismissProgress();
                                showDialog(getResources().getString(R.string.IOExceptionPoint));
                            } else {
                                Common.dismissProgress();
                                showDialog(e.getMessage());
                            }
                        } catch (Exception e2) {
                        }
                    }

                });
            }
        });
    }

    /**
     * 显示一个Toast信息
     */
    private void showMessage(final String msg) {
        // Short toast, used once after a successful login.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 验证码, 60s
     */
    private void countDown() {
        // The label shows 60 at once, but the timer starts one second later; its first tick, with
        // zero delay, then shows 59, so the count keeps a steady one-second pace.
        resend.setText("重新发送 (60)");
        resend.setEnabled(false);
        resend.setTextColor(getResources().getColor(R.color.text_gray));
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // A captcha reply that lands after onDestroy must not start a timer.
                if (isDestory()) {
                    return;
                }
                curTime = initTime;
                timer = new Timer();
                task = new TimerTask() {

                    @Override
                    public void run() {
                        handler.sendEmptyMessage(0);
                    }
                };
                // Ticks fire every 1000 ms on the Timer's thread and only send a message, so
                // curTime and the views are changed solely on the main thread.
                timer.schedule(task, 0, 1000);
            }
        }, 1000);
    }

    @Override
    protected boolean needLogin() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any pending countdown start, queued ticks and posted network results, so none of
        // them touch views after destruction.
        handler.removeCallbacksAndMessages(null);
        cancelTime();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(smsReceiver);
    }

    /**
     * 注销60秒倒计时
     */
    private void cancelTime() {
        // Null checks let this run twice safely: once when the countdown ends and again in
        // onDestroy.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void showDialog(String msg) {
        // Simple alert with a single confirm button that only closes it.
        Common.builder(this).setMessage(msg).setPositiveButton("确定", null).show();
    }

    /**
     * 接收短信广播类，获取验证码
     */
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again because this receiver is only meant to handle
            // SMS_RECEIVED.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                String number = SMSMessageMacther.find(intent);
                // A null or empty result from SMSMessageMacther.find leaves the code field
                // unchanged.
                if (!TextUtils.isEmpty(number)) {
                    vcode.setText(number);
                    // Moves the cursor to the end of the code that was filled in.
                    vcode.setSelection(number.length());
                }
            }
        }
    }
}
