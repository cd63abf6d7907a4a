/*
 * Resets an account's password with a verification code sent by SMS, using the account name passed
 * in the launching intent's "reset_password_account" extra. A resend countdown starts as soon as
 * the screen opens. A Timer thread sends one message to the handler each second, and the handler
 * updates the resend label until the count reaches zero. An SMS broadcast receiver fills the code
 * field on its own, and the confirm button validates the inputs before calling the reset API.
 * Network callbacks and countdown ticks both go through the same handler, which shares curTime,
 * timer, task and destroyed with the countdown methods.
 */
package com.cyveren.yummydiary;

import android.annotation.SuppressLint;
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

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.SMSMessageMacther;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ResetPasswordByCaptchaActivity extends BaseActivity {

	private String accountContent;
	private String vcodeContent;
	private String passwordContent;
	/**
	 * Length of one countdown in seconds; curTime holds the seconds left and is reset to this
	 * value each time a countdown starts.
	 */
	private final int initTime = 60;
	private int curTime = 0;
	private Timer timer;
	private TimerTask task;
	private TextView resend;
	private EditText vcode;
	private SmsReceiver smsReceiver;
	/**
	 * Set in onDestroy so that a countdown start still pending in the handler does not create a
	 * new Timer after the screen is gone.
	 */
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_reset_password_by_captcha);
		// Both the reset call and the resend call use this account, so it must be present in the
		// intent.
		accountContent = getIntent().getStringExtra("reset_password_account");
		initUI();

		IntentFilter localIntentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// This priority is the largest int value, which puts this receiver ahead of lower-priority
		// receivers of the ordered SMS broadcast.
		localIntentFilter.setPriority(2147483647);
		smsReceiver = new SmsReceiver();
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(smsReceiver, localIntentFilter);
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView textView = (TextView) View.inflate(getApplicationContext(),
				R.layout.v_title_text, null);
		textView.setText("设置新密码");
		titleBar.addLeftView(textView);
		final Button passwordClear = (Button) findViewById(R.id.a_reset_password_by_captcha_Button_clear);
		vcode = (EditText) findViewById(R.id.a_reset_password_by_captcha_EditText_captcha);
		final EditText password = (EditText) findViewById(R.id.a_reset_password_by_captcha_EditText_pw);
		password.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				s.toString().trim();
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

		resend = (TextView) findViewById(R.id.a_reset_password_by_captcha_TextView_resend);
		// The first code is treated as already sent, so resend starts disabled and counting down.
		countDown();
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				getCaptcha();
			}
		});

		findViewById(R.id.a_reset_password_by_captcha_Button_confirm)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						vcodeContent = vcode.getEditableText().toString()
								.trim();
						passwordContent = password.getEditableText().toString();
						// Checks run in order: empty code, then spaces, then empty password. For
						// example, "ab c" fails on the space, while "" has no space and fails on
						// emptiness.
						if (Tools.isEmptyString(vcodeContent)) {
							showDialog("验证码不能为空喔");
						} else if (hasKongge(passwordContent)) {
							showDialog("密码长度为6-20位，不能有空格喔");
						} else if (Tools.isEmptyString(passwordContent)) {
							showDialog("新密码不能为空喔");
						} else {
							resetPassword();
						}
					}
				});
	}

	/**
	 * Only the plain space character counts; tabs and other whitespace pass.
	 */
	private boolean hasKongge(String str) {
		int i = str.indexOf(" ");
		if (i != -1) {
			return true;
		}
		return false;
	}

	protected void resetPassword() {
		Common.showProgress(current, null, null, false);
		Protocol p = WebAPI.resetPassword(App.app, accountContent, vcodeContent, passwordContent);
		p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(final Bean finalBean) {
				// UI work is posted to the handler, which was created on the activity's thread,
				// rather than done in the protocol callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Common.dismissProgress();
							// The caller gets RESULT_OK for any result bean; the bean's content is
							// not inspected.
							setResult(RESULT_OK);
							finish();
						} catch (Exception e) {
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				final Exception finalE = e;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Common.dismissProgress();
							// IOException shows a fixed resource message, and any other exception
							// shows its own message text.
							if (finalE instanceof IOException) {
								showDialog(getResources().getString(R.string.IOExceptionPoint));
							} else {
								showDialog(finalE.getMessage());
							}
						} catch (Exception e2) {
						}
					}
				});
			}
		});
	}

	protected void getCaptcha() {
		Common.showProgress(current, null, null, false);
		Protocol p = WebAPI.getResetPasswordVerifyCode(App.app, accountContent);
		p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Common.dismissProgress();
							// A successful resend restarts the 60-second lockout.
							countDown();
						} catch (Exception e) {
						}
					}
				});
			}

			// A message is shown for any failure. The countdown is not restarted, so resend stays
			// enabled for another try.
			@Override
			public void onException(Exception e) {
				final Exception finalE = e;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Common.dismissProgress();
							if (finalE instanceof IOException) {
								showDialog(getResources().getString(R.string.IOExceptionPoint));
							} else {
								showDialog(finalE.getMessage());
							}
						} catch (Exception e2) {
						}
					}
				});
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Trace: curTime starts at 60, so the first tick shows 59 and the sixtieth shows 0.
			// The sixty-first tick finds 0, enables resend and stops the timer, about 61 seconds
			// after countDown was called.
			if (curTime > 0) {
				resend.setText("重新发送 (" + (--curTime) + ")");
			} else {
				resend.setText("重新发送 ");
				resend.setEnabled(true);
				resend.setTextColor(getResources().getColor(
						R.color.text_red));
				cancelTime();
			}
		}
	};

	private void countDown() {
		// The label shows 60 at once, but ticking only starts after the one-second delay below.
		resend.setText("重新发送 (" + initTime + ")");
		resend.setEnabled(false);
		resend.setTextColor(getResources().getColor(
				R.color.text_gray));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the timer if the activity was destroyed during the delay.
				if (destroyed) {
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
				// The first tick fires immediately and each later tick fires every 1000 ms, on the
				// Timer's own thread.
				timer.schedule(task, 0, 1000);
			}
		}, 1000);
	}

	/**
	 * The null checks let this run both from the final tick and from onDestroy without failing the
	 * second time.
	 */
	private void cancelTime() {
		if (null != task) {
			task.cancel();
			task = null;
		}
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before cancelTime so that a delayed start posted earlier returns early instead of
		// scheduling a new timer.
		destroyed = true;
		cancelTime();
		unregisterReceiver(smsReceiver);
	}

	private void showDialog(String str) {
		Common.builder(ResetPasswordByCaptchaActivity.this).setMessage(str)
				.setPositiveButton("确定", null).show();
	}

	private class SmsReceiver extends BroadcastReceiver {// 是否收到短信的监听

		/**
		 * The code field changes only when SMSMessageMacther returns a non-empty string, and the
		 * cursor is placed after the inserted text.
		 */
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.provider.Telephony.SMS_RECEIVED")) {
				String number = SMSMessageMacther.find(intent);
				if (!TextUtils.isEmpty(number)) {
					vcode.setText(number);
					vcode.setSelection(number.length());
				}
			}

		}
	}

	@Override
	protected boolean needLogin() {
		return false;
	}
}
