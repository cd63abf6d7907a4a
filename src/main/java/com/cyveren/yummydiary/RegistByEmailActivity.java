/*
 * Registers a new account from an email, password and nickname, then signs in with the same
 * credentials. initUI wires each clear button to show only while its field has text, and the
 * register button checks the three trimmed fields before calling userRegist. userRegist shows a
 * progress indicator and sends the registration request. When that request returns a result it
 * starts a LoginModel login; a login success broadcasts a log-in intent, reports RESULT_OK and
 * returns to MainActivity, while a failure toasts the message and closes. Request exceptions show
 * a dialog, and every callback runs its UI work through the handler.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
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
import com.cyveren.yummydiary.bean.RegistUserBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;

public class RegistByEmailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_regist_by_email);
		initUI();
	}
	/**
	 * Sent with every registration request; nothing in this class changes it from 1.
	 */
	private int gender = 1;
	/**
	 * Created with the activity on the main thread, so runnables posted from the network and login
	 * callbacks run on the UI thread, where the dialogs, toasts and progress calls must happen.
	 */
	private Handler handler = new Handler();

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		leftView.setText("邮箱注册");
		titleBar.addLeftView(leftView);
		
		final Button emailClear = (Button) findViewById(R.id.a_regisr_by_email_Button_emailClear);
		final Button pwClear = (Button) findViewById(R.id.a_regisr_by_email_Button_pwClear);
		final EditText et_email = (EditText) findViewById(R.id.a_regisr_by_email_EditText_email);
		final EditText et_password = (EditText) findViewById(R.id.a_regisr_by_email_EditText_pw);
		final EditText et_nick = (EditText) findViewById(R.id.a_regisr_by_email_EditText_nick);
		
		et_email.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				// Tests the raw length, not the trimmed str, so a field holding only spaces still
				// shows the clear button.
				if(s.length() > 0){
					emailClear.setVisibility(View.VISIBLE);
				} else {
					emailClear.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		et_password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				if(s.length() > 0){
					pwClear.setVisibility(View.VISIBLE);
				} else {
					pwClear.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		emailClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_email.setText("");
			}
		});
		pwClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_password.setText("");
			}
		});

		findViewById(R.id.a_regisr_by_email_Button_regist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailContent = et_email.getEditableText().toString().trim();
				String passwordContent = et_password.getEditableText().toString().trim();
				String nick = et_nick.getEditableText().toString().trim();
				// Checks run in the order email, password, nickname, and only the first empty one
				// (after trimming) is reported; for example, a spaces-only email with an empty
				// nickname shows only the email message, and no request is sent.
				if (Tools.isEmptyString(emailContent)) {
					showDialog("邮箱不能为空喔");
				} else if (Tools.isEmptyString(passwordContent)) {
					showDialog("登录密码不能为空喔");
				} else if (Tools.isEmptyString(nick)) {
					showDialog("昵称不能为空喔");
				} else {
					userRegist(emailContent, passwordContent,nick);
				}
			}
		});
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	protected void userRegist(final String emailContent,final String passwordContent, final String nick) {
		// The progress indicator stays up until one of the callbacks below dismisses it.
		Common.showProgress(RegistByEmailActivity.this, null, null, false);
		// Passes empty strings for the second and last arguments, plus the fixed gender field.
		Protocol p = WebAPI.getUserRegist(getApplicationContext(), emailContent, "", passwordContent, nick, gender, "");
		p.startTrans(new Protocol.OnJsonProtocolResult(RegistUserBean.class) {
			@Override
			public void onResult(Bean arg0) {
				handler.post(new Runnable() {
					public void run() {
						try {
							Common.dismissProgress();
							// The returned bean is not inspected. Login is tried with the email
							// and password just registered and an empty second argument, so the
							// user never has to sign in by hand after registering.
							LoginModel loginModel = new LoginModel(current, emailContent, "", passwordContent, new LoginModel.LoginListener() {
								@Override
								public void onSuccess(final String um) {
									handler.post(new Runnable() {
										public void run() {
											try {

												// Announces the log-in to any registered receivers
												// before this screen leaves.
												sendBroadcast(new Intent("com.cyveren.yummydiary.Intent.USER_LOG_IN"));
												Common.dismissProgress();
												Toast.makeText(current, "登录成功", Toast.LENGTH_SHORT).show();
												// RESULT_OK lets RegistByPhoneActivity, when it
												// launched this screen, close as well. The flags
												// reuse an existing MainActivity and clear the
												// activities above it, and the extra hands it
												// tab_bar_index 1.
												setResult(RESULT_OK);
												Intent intent = new Intent(getApplicationContext(),MainActivity.class);
												intent.putExtra("tab_bar_index", 1);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(intent);
												finish();
											} catch (Exception e) {
												Logger.w(e);
											}
										}
									});
								}

								@Override
								public void onFailed( final String msg) {
									handler.post(new Runnable() {
										public void run() {
											try {
												Common.dismissProgress();
												Toast.makeText(current, msg, Toast.LENGTH_SHORT).show();
												// Finishes without calling setResult, so the caller
												// receives the default RESULT_CANCELED and
												// RegistByPhoneActivity stays open.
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
					public void run() {
						try {
							// An IOException shows a fixed resource message; any other exception
							// shows its own message. In both cases this screen stays open so the
							// user can try again.
							if (e instanceof IOException) {
								Common.dismissProgress();
								showDialog(getResources().getString(R.string.IOExceptionPoint));
							} else {
								Common.dismissProgress();
								showDialog(e.getMessage());
							}
						} catch (Exception e1) {
						}
					}
				});
			}
		});
	}
	private void showDialog(String message) {
		Common.builder(this).setMessage(message).setPositiveButton("确定", null).show();
	}
}
