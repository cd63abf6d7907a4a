/*
 * Binds a login email and password to the current account. Submit checks that both fields are
 * non-empty, shows a progress dialog, cancels any earlier request and calls bindEmail. On success
 * the callback writes the new values into UserInfo and saves them. It then posts to handler to
 * dismiss the progress, toast, return RESULT_OK and finish. On failure it posts a toast with the
 * exception's message.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.UserBindEmailBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

public class SettingLoginEmailActivity extends BaseActivity {
	private EditText emailText;
	private EditText passwordText;
	private Button submitBtn;

	/**
	 * Holds the pending bind request, so a repeated submit or free() can cancel it.
	 */
	private Protocol getSetEmailProtocol;
	/**
	 * Callbacks post their UI work through this handler; free() clears its queue.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting_login_email);

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView leftView = (TextView) View.inflate(this, R.layout.v_title_text,
				null);
		leftView.setText("设置登录邮箱");
		titleBar.addLeftView(leftView);

		emailText = (EditText) findViewById(R.id.setting_login_edittext_email);
		passwordText = (EditText) findViewById(R.id.setting_login_edittext_password);
		submitBtn = (Button) findViewById(R.id.setting_confirm);

		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = emailText.getEditableText().toString()
						.trim();
				if (Tools.isEmptyString(email)) {
					showMessage("请输入邮箱");
					return;
				}
				// The password is not trimmed, so leading and trailing spaces are sent as typed.
				final String password = passwordText.getEditableText()
						.toString();
				if (Tools.isEmptyString(password)) {
					showMessage("请输入密码");
					return;
				}

				Common.showProgress(context, false);
				if (getSetEmailProtocol != null) {
					getSetEmailProtocol.cancel();
					getSetEmailProtocol = null;
				}
				getSetEmailProtocol = WebAPI.bindEmail(context, email, password);
				getSetEmailProtocol
						.startTrans(new Protocol.OnJsonProtocolResult(UserBindEmailBean.class) {
							@Override
							public void onResult(Bean result) {
								// UserInfo is updated and saved before the post, so the stored
								// account changes even if the activity is destroyed by then.
								UserBindEmailBean bean = (UserBindEmailBean) result;
								// Keeps the previous sign when the response carries an empty one.
								if (!Tools.isEmptyString(bean.sign))
									UserInfo.getInstance(getApplicationContext()).sign = bean.sign;
								// setted_email 1 marks the account as having a bound email,
								// alongside the stored email and password.
								UserInfo.getInstance(getApplicationContext()).setted_email = 1;
								UserInfo.getInstance(getApplicationContext()).email = email;
								UserInfo.getInstance(getApplicationContext()).password = password;
								UserInfo.getInstance(getApplicationContext())
										.save(getApplicationContext());

								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											// Only touches the UI while the activity is alive;
											// otherwise the progress dialog is left as is.
											if (!isDestory()) {
												Common.dismissProgress();
												Toast.makeText(context, "绑定成功",
														Toast.LENGTH_SHORT)
														.show();
												Intent intent = new Intent();
												// RESULT_OK with an empty intent tells the caller
												// that binding succeeded.
												setResult(RESULT_OK, intent);
												finish();
											}
										} catch (Exception e) {
											Logger.w(e);
										}
									}
								});

							}

							@Override
							public void onException(final Exception exception) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											if (!isDestory()) {
												Common.dismissProgress();
												Toast.makeText(
														context,
														exception.getMessage(),
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (Exception e) {
											Logger.w(e);
										}
									}
								});
							}
						});
			}
		});

	}

	private void showMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void free() {
		// Cancels the pending bind and removes queued runnables, so no callback reaches the UI
		// after this.
		if (getSetEmailProtocol != null) {
			getSetEmailProtocol.cancel();
			getSetEmailProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

}
