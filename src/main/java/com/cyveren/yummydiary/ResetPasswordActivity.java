/*
 * Lets a user request a password reset for a phone number or email. The field starts with the
 * saved "email_history" value, which a "reset_password_account" extra replaces when given. Submit
 * trims the text, rejects empty input and calls getCaptcha. The server's operation value then
 * picks the step: 0 shows a dialog that closes the screen on confirm, and 1 opens
 * ResetPasswordByCaptchaActivity for a result. Network callbacks are posted to handler so dialogs
 * and progress run on the UI thread.
 */
package com.cyveren.yummydiary;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.VerifyResetPasswordBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;

public class ResetPasswordActivity extends BaseActivity {

    private final int ACTION_SUBMIT = 1;

    /**
     * Holds the extra at start and the trimmed field text after submit. getCaptcha sends this
     * value and forwards it to the captcha screen.
     */
    private String accountContent = "";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a_reset_password);
        if (getIntent().hasExtra("reset_password_account")) {
            accountContent = getIntent().getStringExtra("reset_password_account");
        }
        initUI();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);

        TextView text = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        text.setText("设置新密码");
        titleBar.addLeftView(text);
        final Button clear = (Button) findViewById(R.id.a_reset_password_Button_clear);
        final EditText account = (EditText) findViewById(R.id.a_reset_password_EditText_account);
        String preference = SharePersistent.getInstance().getPerference(App.app, "email_history");
        account.setText(preference);
        // Puts the cursor after the prefilled text.
        account.setSelection(preference.length());
        // Keeps the clear button visible only while the field holds text.
        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                s.toString().trim();
                if (s.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Replaces the prefilled history with the passed account, only when one was given.
        if (!Tools.isEmptyString(accountContent)) {
            account.setText(accountContent);
        }
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account.setText("");
            }
        });

        findViewById(R.id.a_reset_password_Button_submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                accountContent = account.getEditableText().toString().trim();
                if (Tools.isEmptyString(accountContent)) {
                    showDialog("手机号/邮箱格式不正确喔");
                } else {
                    getCaptcha(accountContent);
                }
            }
        });

    }

    /**
     * Requests the reset for accountContent. The progress shown here stays until one of the two
     * callbacks dismisses it on the UI thread.
     */
    protected void getCaptcha(String account) {
        Common.showProgress(current, null, null, false);
        Protocol p = WebAPI.getResetPasswordVerifyCode(App.app, accountContent);
        p.startTrans(new Protocol.OnJsonProtocolResult(VerifyResetPasswordBean.class) {
            @Override
            public void onResult(Bean b) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Common.dismissProgress();
                            // Operation values other than 0 and 1 only close the progress and
                            // leave the screen as it is.
                            switch (((VerifyResetPasswordBean) b).operation) {
                                case 0:
                                    Common.builder(ResetPasswordActivity.this).setMessage("密码重置链接已经成功发送到你注册的邮箱。如未能收取邮件，请检查“垃圾邮箱”")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .show();
                                    break;
                                case 1:
                                    // Request code 1 is the one onActivityResult checks to close
                                    // this screen.
                                    startActivityForResult(new Intent(ResetPasswordActivity.this, ResetPasswordByCaptchaActivity.class).putExtra("reset_password_account", accountContent),
                                            1);
                                    break;
                            }
                        } catch (Exception e1) {
                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Common.dismissProgress();
                            // Network I/O failures show the app's generic resource message; other
                            // errors show the exception's own message.
                            if (e instanceof IOException) {
                                showDialog(getResources().getString(R.string.IOExceptionPoint));
                            } else {
                                showDialog(e.getMessage());
                            }
                        } catch (Exception e1) {

                        }
                    }
                });
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes only when the captcha screen returns RESULT_OK; any other result leaves the user
        // here to retry.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Plain dialog with a single confirm button that only dismisses it.
     */
    private void showDialog(String msg) {
        Common.builder(this).setMessage(msg).setPositiveButton("确定", null).show();
    }

    /**
     * Returns false, marking this screen as usable without a signed-in user.
     */
    @Override
    protected boolean needLogin() {
        return false;
    }


}
