/*
 * Registration screen that creates an account from email, password and nickname, or signs in
 * through a social account. The form path sends a registration request, logs in with the same
 * credentials and then opens ContactUserActivity. Each social button, and onActivityResult for
 * Tencent and Renren, gets a third-party id and passes it to checkLogin. checkLogin asks the
 * server whether that id is bound to an account: on success it saves the login and signals the
 * handler, and on a non-network error it opens BindCyverenEmailActivity. registProtocol and
 * handler are shared across these callbacks, and free() cancels and clears both.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.SocialHelper;
import com.cyveren.social.TencentUserInfo;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.bean.UserLoginBean;
import com.cyveren.yummydiary.bean.UserRegistBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.LoginObserver;
import com.cyveren.yummydiary.widget.TitleBar;
import com.weibo.net.Weibo;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sets needLogin to false, and a LoginObserver closes the screen as soon as any login completes.
 */
public class RegistActivity extends BaseActivity {

	/**
	 * Channel codes are passed to the binding check and forwarded to BindCyverenEmailActivity.
	 */
	public static String CHANNEL_SINA = "1";
	public static String CHANNEL_QZONE = "2";
	public static String CHANNEL_RENREN = "3";
	public static String CHANNEL_TENCENT = "5";

	/**
	 * Created on the first onActivityResult and reused for later results and for
	 * getTencentWeiboUserInfo.
	 */
	private TencentWeibo tencentWeibo;
	/**
	 * Read only when an activity result arrives; Renren handling is skipped while it is null.
	 */
	private RenrenOAuthObject renren;

	private Button registButton;

	// 注册界面
	private EditText emailEdit;
	private EditText userNickEdit;
	private EditText passwordEdit;
	/**
	 * Gender value sent with the registration request; it is 1 unless code outside this class
	 * changes it.
	 */
	public int gender = 1;

	/**
	 * Obtained on the first QQ tap and reused on later taps.
	 */
	private com.cyveren.social.QZone qzone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_regist);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		leftView.setText("注册");
		titleBar.addLeftView(leftView);
		initUI();
		// Any later LoginManager.logInManager call finishes this screen, including the ones made
		// by the form path and the handler.
		LoginManager.addObserver(new LoginObserver() {
			@Override
			public void logOut() {
			}

			@Override
			public void logIn() {
				Logger.d("login", "denglu");
				finish();
			}
		});
	}

	private void initUI() {
		emailEdit = (EditText) findViewById(R.id.regist_edittext_email);
		userNickEdit = (EditText) findViewById(R.id.regist_edittext_nickname);
		passwordEdit = (EditText) findViewById(R.id.regist_edittext_password);
		registButton = (Button) findViewById(R.id.confirm);
		// Fields are checked in the order email, password, nickname. The first empty one shows a
		// toast and stops before any progress dialog or request.
		registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the email is trimmed. The password and nickname are sent exactly as typed.
				String email = emailEdit.getEditableText().toString().trim();
				if (Tools.isEmptyString(email)) {
					showMessage("请输入邮箱");
					return;
				}
				String password = passwordEdit.getEditableText().toString();
				if (Tools.isEmptyString(password)) {
					showMessage("请输入密码");
					return;
				}
				String nick = userNickEdit.getEditableText().toString();
				if (Tools.isEmptyString(nick)) {
					showMessage("请输入昵称");
					return;
				}
				Common.showProgress(RegistActivity.this, "注册", "正在注册您的帐号，请稍候。");

				// The version name with its dots removed is sent as ver, so "2.1.3" becomes "213".
				// It stays "" if the package lookup fails.
				String ver = "";
				try {
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					ver = info.versionName.replace(".", "");
				} catch (PackageManager.NameNotFoundException e) {
					Logger.w(e);
				}
				// Cancels a request still in flight, so repeated taps leave only the newest
				// registration able to report a result.
				if (registProtocol != null) {
					registProtocol.cancel();
					registProtocol = null;
				}
				// Besides the form values, the request carries the device model, a "SDK,RELEASE"
				// string such as "19,4.4.2", and the telephony device id.
				registProtocol = WebAPI.getUserRegist(RegistActivity.this, email, password, nick, gender, ver,
						android.os.Build.MODEL, android.os.Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE,
						Device.getInstance(RegistActivity.this).getTelephonyManager().getDeviceId());
				registProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserRegistBean.class) {
					@Override
					public void onResult(Bean o) {
						// The fields are read again when the callback runs, so text edited after
						// the tap is what gets stored and used to log in.
						UserInfo.getInstance(RegistActivity.this).email = emailEdit.getEditableText().toString()
								.trim();
						UserInfo.getInstance(RegistActivity.this).password = passwordEdit.getEditableText().toString();
						// Logs in straight after registering. Both outcomes are posted to the
						// handler and skipped once the activity is destroyed, and either one
						// closes the progress dialog.
						new LoginModel(RegistActivity.this, emailEdit.getEditableText().toString().trim(), "",
								passwordEdit.getEditableText().toString(), new LoginModel.LoginListener() {
									@Override
									public void onSuccess(String userId) {
										handler.post(new Runnable() {
											public void run() {
												if (!isDestory()) {
													try {
														Common.dismissProgress();
														showMessage("登录成功");
														LoginManager.logInManager();
														Intent intent = new Intent(RegistActivity.this,
																ContactUserActivity.class);
														// ContactUserActivity is opened with
														// contact_activity_state set to 1.
														intent.putExtra("contact_activity_state", 1);
														startActivity(intent);
														finish();
													} catch (Exception e) {
														Logger.w(e);
													}
												}
											}
										});
									}

									@Override
									public void onFailed(final String msg) {
										handler.post(new Runnable() {
											public void run() {
												if (!isDestory()) {
													try {
														Common.dismissProgress();
														showMessage(msg);
													} catch (Exception e) {
														Logger.w(e);
													}
												}
											}
										});
									}
								}).login();
						// Posted whatever the login result turns out to be. The progress dialog
						// stays open, since only the login callbacks dismiss it.
						handler.post(new Runnable() {
							public void run() {
								try {
									showMessage("注册成功");
									SocialHelper.syncRegist(context);
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						// A WebAPIException shows the server's message. Any other failure shows a
						// generic text.
						handler.post(new Runnable() {
							public void run() {
								try {
									Common.dismissProgress();
									if (e instanceof WebAPIException) {
										showMessage(e.getMessage());
									} else {
										showMessage("注册失败");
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
		findViewById(R.id.login_layout_sina).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the token arrives, SinaWeibo.userId is used as the third-party id.
				WeiboHelper.reqAccessToken(RegistActivity.this, new WeiboHelper.RequestTokenListener() {
					@Override
					public void onFailed() {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(RegistActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
							};
						});
					}

					@Override
					public void onCompleted() {
						checkLogin(SinaWeibo.userId, CHANNEL_SINA);
					}
				});
			}
		});
		findViewById(R.id.login_layout_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qzone == null) {
					qzone = QZone.getInstance(RegistActivity.this);
				}
				// onFailed does nothing, and no progress dialog has been shown at this point, so
				// none is left open.
				qzone.auth(new QZone.OAuthListener() {

					@Override
					public void onFailed() {
					}

					@Override
					public void onCompelete() {
						checkLogin(QZone.mOpenId, CHANNEL_QZONE);
					}
				});
			}
		});
		findViewById(R.id.confirm_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to the login screen and closes this one.
				Intent i = new Intent(App.app, LoginActivity.class);
				startActivity(i);
				finish();
			}
		});

	}

	/**
	 * Can be called from background threads, for example the Renren thread, so the progress dialog
	 * is shown through runOnUiThread. A successful check saves the returned login bean with
	 * LoginModel.save, then posts MSG_ETC_LOGIN_SUCCESS so the screen change runs on the handler's
	 * thread.
	 */
	private void checkLogin(final String auid, final String channel) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Common.showProgress(RegistActivity.this, "提示", "授权成功，正在登录。", false);
			}
		});

		WebAPI.checkHasBinding(context, auid, channel).startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
			@Override
			public void onResult(Bean o) {
				final UserLoginBean bean = (UserLoginBean) o;
				LoginModel loginModel = new LoginModel(getApplicationContext());
				loginModel.save(bean);
				handler.sendEmptyMessage(MSG_ETC_LOGIN_SUCCESS);
			}

			@Override
			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						// Only an IOException counts as a network failure. Any other error from
						// the binding check opens BindCyverenEmailActivity with the same auid and
						// channel, so the user can link this social account to an email account.
						if (e instanceof IOException) {
							Toast.makeText(RegistActivity.this, getString(R.string.IOExceptionPoint),
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(getApplicationContext(), BindCyverenEmailActivity.class);
							intent.putExtra("login_auid", auid);
							intent.putExtra("login_channel", channel);
							startActivity(intent);
						}
					}
				});
			}
		});
	}

	/**
	 * Fetches the profile for the stored userid, which is parsed with Integer.parseInt, so a
	 * non-numeric id throws before any request is sent. userid, nick and photo are overwritten
	 * only when the response value is non-zero or non-empty. The five counts are always
	 * overwritten, and then everything is saved. Failures are ignored.
	 */
	private void getUserInfo() {
		WebAPI.getUserInfo(context, Integer.parseInt(UserInfo.getInstance(context).userid),
				UserInfo.getInstance(context).userid).startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {
			@Override
			public void onResult(Bean o) {
				UserInfoBean userInfoBean = (UserInfoBean) o;
				Users.User bean = userInfoBean.userBean;
				if (bean.user_id != 0) {
					UserInfo.getInstance(RegistActivity.this).userid = bean.user_id + "";
				}
				if (!Tools.isEmptyString(bean.nick)) {
					UserInfo.getInstance(RegistActivity.this).nick = bean.nick;
				}
				if (!Tools.isEmptyString(bean.user_photo)) {
					UserInfo.getInstance(RegistActivity.this).userPhoto = bean.user_photo;
				}
				UserInfo.getInstance(RegistActivity.this).setUserFriendsCount(context, bean.following_count);
				UserInfo.getInstance(RegistActivity.this).setUserDiaryCount(context, bean.diaries_count);
				UserInfo.getInstance(RegistActivity.this).setUserFollowerCount(context, bean.followers_count);
				UserInfo.getInstance(RegistActivity.this).setUserFavorLocationsCount(context,
						bean.favor_locations_count);
				UserInfo.getInstance(RegistActivity.this).setUserFavorDiariesCount(context, bean.favor_diaries_count);
				UserInfo.getInstance(RegistActivity.this).save(context);

			}

			@Override
			public void onException(Exception e) {
			}
		});
	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void free() {
		if (registProtocol != null) {
			registProtocol.cancel();
			registProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Every result goes to the Sina and Tencent callbacks. Renren handles a result only when
		// the request code matches its own and the result is RESULT_OK.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		if (tencentWeibo == null) {
			tencentWeibo = new TencentWeibo(RegistActivity.this);
		}
		tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {

			@Override
			public void onError() {
				Toast.makeText(RegistActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(JSONObject response) {
				// A completed Tencent authorization continues with a profile fetch that supplies
				// the openid for checkLogin.
				getTencentWeiboUserInfo();
			}
		});
		if (renren != null && renren.getRequestCode() == requestCode && resultCode == RESULT_OK) {
			boolean success = renren.onAuthorizeCallBack(requestCode, resultCode, data);
			if (!success) {
				Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
			} else if (renren.needSecondaryAuthorize()) {
				// Secondary authorization runs on a new thread, and checkLogin is then called from
				// that thread.
				new Thread() {
					@Override
					public void run() {
						renren.onSecondaryAuthorize(getApplicationContext());
						checkLogin(renren.getCurrentUid() + "", CHANNEL_RENREN);
					}
				}.start();
			} else {
				checkLogin(renren.getCurrentUid() + "", CHANNEL_RENREN);
			}
		}
	}

	/**
	 * Reads the "data" object of the response into TencentUserInfo and stores its nick and sex in
	 * UserInfo. It then calls checkLogin with the openid. Any exception, such as a missing "data"
	 * key, shows a failure toast instead.
	 */
	private void getTencentWeiboUserInfo() {
		Common.showProgress(RegistActivity.this, false);
		tencentWeibo.getUserInfo(new TencentWeibo.TencentWeiboListener() {

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						Toast.makeText(getApplicationContext(), "连接腾讯微博失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onComplete(JSONObject response) {
				try {
					TencentUserInfo tencentUserInfo = (TencentUserInfo) ReflectionFactory.create(
							response.getJSONObject("data"), TencentUserInfo.class);
					UserInfo.getInstance(getApplicationContext()).nick = tencentUserInfo.nick;
					UserInfo.getInstance(getApplicationContext()).gender = tencentUserInfo.sex;
					UserInfo.getInstance(getApplicationContext()).save(context);
					// This closes the fetch's progress dialog, and checkLogin then opens its own.
					Common.dismissProgress();
					checkLogin(tencentUserInfo.openid, CHANNEL_TENCENT);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
							Toast.makeText(getApplicationContext(), "连接腾讯微博失败，请稍后重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Holds the current registration request so that a retry or free() can cancel it.
	 */
	private Protocol registProtocol;
	/**
	 * The handler is created while the activity is built, so its messages run on the UI thread. On
	 * login success it starts getUserInfo, whose reply can arrive after this screen has finished
	 * and writes only to UserInfo.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_ETC_LOGIN_SUCCESS) {
				Common.dismissProgress();
				Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
				try {
					getUserInfo();
				} catch (Exception e) {
				}
				// Notifies observers, including the one from onCreate, before starting
				// MainActivity at tab index 1.
				LoginManager.logInManager();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("tab_bar_index", 1);
				// SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead
				// of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			} else if (msg.what == MSG_ETC_SHOW_MESSAGE) {
				Common.dismissProgress();
				// msg.obj must be a String, or the cast throws.
				Toast.makeText(RegistActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Message codes that handleMessage switches on, one per branch.
	 */
	private static final int MSG_ETC_LOGIN_SUCCESS = 1;
	private static final int MSG_ETC_SHOW_MESSAGE = 2;
}
