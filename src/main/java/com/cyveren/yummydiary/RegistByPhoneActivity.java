/*
 * Starts phone registration by checking an 11-character number and requesting a verification code
 * for it through MobileRegistVerifyCode. On success it opens RegistByPhoneAddInfoActivity with the
 * number, and it also offers email registration through RegistByEmailActivity. Each child screen
 * is started for a result, and onActivityResult decides from the request code and result code
 * whether this screen closes and passes the result on. Listener callbacks post their UI work to
 * the handler.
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

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.MobileRegistVerifyCode;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;

public class RegistByPhoneActivity extends BaseActivity {

	/**
	 * Request codes that tell onActivityResult which child screen returned; only ACTION_NEXT is
	 * tested explicitly, and the other two share the else branch.
	 */
	private final int ACTION_NEXT = 1;
	private final int ACTION_EMAIL = 2;
	private final int ACTION_LOGIN = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_regist_by_phone);
		initUI();
	}

	/**
	 * Created on the main thread with the activity, so the verification callbacks can post dialog
	 * and navigation work to the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();

	private void initUI() {

		initTitle();

		final Button phoneClear = (Button) findViewById(R.id.a_regist_by_phone_Button_phoneClear);
		final EditText phone = (EditText) findViewById(R.id.a_regist_by_phone_EditText_phone);

		phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				if (s.length() > 0) {
					phoneClear.setVisibility(View.VISIBLE);
				} else {
					phoneClear.setVisibility(View.INVISIBLE);
				}
			}
		});

		phoneClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone.setText("");
			}
		});

		findViewById(R.id.a_regist_by_phone_Button_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phoneContent = phone.getEditableText().toString().trim();

				// Only the length is checked, not the characters: a 10-character entry is
				// rejected, while any 11 characters, letters included, go on to getCaptcha.
				if (!Tools.isEmptyString(phoneContent) && phoneContent.length() == 11) {
					getCaptcha(phoneContent);
				} else {
					showDialog("手机号码格式不正确喔");
				}
			}
		});

		findViewById(R.id.a_regist_by_phone_Button_emailRegist).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(RegistByPhoneActivity.this, RegistByEmailActivity.class), ACTION_EMAIL);
			}
		});
	}

	private void initTitle() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);

		TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		leftView.setText("注册");
		titleBar.addLeftView(leftView);
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	protected void getCaptcha(final String phoneContent) {
		Common.showProgress(this, null, null, false);
		// The progress shown above is dismissed at the start of both callbacks, before any
		// navigation or dialog.
		MobileRegistVerifyCode verifyCode = new MobileRegistVerifyCode(App.app, phoneContent, new MobileRegistVerifyCode.VerifyCodeListener() {

			@Override
			public void onSuccess() {
				handler.post(new Runnable() {
					public void run() {
						try {
							Common.dismissProgress();
							startActivityForResult(new Intent(RegistByPhoneActivity.this, RegistByPhoneAddInfoActivity.class).putExtra(
									"regist_mobile", phoneContent), ACTION_NEXT);
						} catch (Exception e) {
						}
					}
				});
			}

			@Override
			public void onFailed(final Exception e) {
				handler.post(new Runnable() {
					public void run() {
						try {

							Common.dismissProgress();
							// The message is logged for every failure before it is sorted by type.
							// An exception that is neither an IOException nor a WebAPIException
							// only dismisses progress and shows nothing.
							Logger.e("WGW", "Exception>>:" + e.getMessage());
							if (e instanceof IOException) {
								showDialog(getResources().getString(R.string.IOExceptionPoint));
							} else if (e instanceof WebAPIException) {
								int errorCode = ((WebAPIException) e).getErrorCode();
								// Error code 10001 shows nothing. Error code 10002 shows the
								// server message with a button that opens LoginActivity with the
								// number prefilled. Any other code shows the message in a plain
								// dialog.
								switch (errorCode) {
								case 10001:
									break;
								case 10002:
									Common.builder(RegistByPhoneActivity.this).setMessage(e.getMessage())
											.setPositiveButton("登录", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(current, LoginActivity.class);
													intent.putExtra("regist_mobile", phoneContent);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													// The login screen's result comes back under
													// ACTION_LOGIN, so a RESULT_OK from it also closes
													// this screen.
													startActivityForResult(intent, ACTION_LOGIN);
												}
											}).setNegativeButton("取消", null).show();
									break;
								default:
									showDialog(e.getMessage());
									break;
								}
							}
						} catch (Exception e1) {
						}
					}
				});
			}

		});
		// The request starts only after the listener is attached and progress is visible.
		verifyCode.getVerifyCode();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For ACTION_NEXT, both RESULT_OK and RESULT_CANCELED close this screen and pass the same
		// code on. For ACTION_EMAIL and ACTION_LOGIN, only RESULT_OK closes it, so backing out of
		// email registration, or an email login that fails, returns the user here.
		if (requestCode == ACTION_NEXT) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	private void showDialog(String message) {
		Common.builder(this).setMessage(message).setPositiveButton("确定", null).show();
	}

}
