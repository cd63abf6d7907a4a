/*
 * Builds the settings screen, where the user edits profile display options, links or unlinks
 * social accounts, toggles local preferences, sets message-notification switches and logs out.
 * onCreate wires every view through initUI and then fetches the notification switches from the
 * server. The parallel arrays type, values and drawables hold those switches: clicks change only
 * values in memory, and onDestroy persists them locally and uploads them. Social rows take a token
 * from the matching helper, then tell the server through bindSocialAccount or unbindSocial, and
 * redraw through updateSNSView. Logout clears every session and restarts at StartActivity.
 */
package com.cyveren.yummydiary;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.CookieManager;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentUserInfo;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.social.yunbiji.YunbijiHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.SwitchesBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.QQHelper;
import com.cyveren.yummydiary.common.SystemSetting;
import com.cyveren.yummydiary.repository.MessageRepository;
import com.cyveren.yummydiary.widget.TitleBar;
import com.weibo.net.Weibo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
	// sina,qq,tencent,yunbiji
	private ImageView sinabindView, qqzonebindView, tencentbindView, youdaobindView;
	private RelativeLayout sinaLayout, qqZoneLayout, tencentLayout, youdaoLayout;
	private ImageView headImage;
	private ImageView headMarkImage;
	private TextView userName;
	private QZone qzone;
	private TencentWeibo tencentWeibo;
	/**
	 * Server switch type codes, matched by index with values and drawables; index 0 pairs type 4
	 * with bind_message_comment, and index 3 pairs type 8 with bind_official_notification.
	 */
	private int[] type = { 4, 5, 6, 8 };
	/**
	 * Current switch state per index, 0 meaning off and anything else on; every switch starts on
	 * until getMessageSwitch replaces it. The array may be swapped wholesale for the one UserInfo
	 * returns, so its length must stay equal to drawables.length.
	 */
	private int[] values = { 1, 1, 1, 1 };
	private int[] drawables = { R.id.bind_message_comment, R.id.bind_recipe_favor, R.id.bind_has_favor,
			R.id.bind_official_notification };

	/**
	 * Held so a repeated getMessageSwitch cancels the request still in flight before starting a
	 * new one.
	 */
	private Protocol getMsgProtocol;
	/**
	 * Created with the activity, so runnables posted to it in the protocol callbacks update views
	 * on the thread that owns them.
	 */
	private Handler handler = new Handler();
	/**
	 * Mirrors the "record_dish_tag_name" preference as the string "0" or "1", so each click can
	 * flip it without reading storage again.
	 */
	private String isAutoOpenCamera="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.a_setting);	
		qzone = QZone.getInstance(SettingActivity.this);
		tencentWeibo = new TencentWeibo(context);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		leftView.setText("设置");
		titleBar.addLeftView(leftView);
		// The views must exist before getMessageSwitch runs, because its callbacks write into the
		// drawables views.
		initUI();
		getMessageSwitch();
	}
	
	private void initUI() {
		Logger.e("UserInfo.getInstance(applicationContext).fc:  "+UserInfo.getInstance(getApplicationContext()).fc);
		userName = (TextView) findViewById(R.id.setting_username);
		userName.setText(UserInfo.getInstance(getApplicationContext()).nick);
		headImage = (ImageView) findViewById(R.id.setting_head);
		if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).userPhoto)) {
			imageViewHolder.request(headImage, R.drawable.default_user_photo, UserInfo.getInstance(getApplicationContext()).userPhoto);
		} else {
			headImage.setImageResource(R.drawable.default_user_photo);
		}	
		headMarkImage = (ImageView) findViewById(R.id.setting_head_mark);
		// A verified value of 0 hides the badge, 1 shows the personal mark, and any other value
		// shows the business mark.
		if (UserInfo.getInstance(getApplicationContext()).verified == 0) {
			headMarkImage.setVisibility(View.GONE);
		} else if (UserInfo.getInstance(getApplicationContext()).verified == 1) {
			headMarkImage.setImageResource(R.drawable.presonal_mark);
			headMarkImage.setVisibility(View.VISIBLE);
		} else {
			headMarkImage.setImageResource(R.drawable.business_mark);
			headMarkImage.setVisibility(View.VISIBLE);
		}
		isAutoOpenCamera=SharePersistent.getInstance().getPerference(getApplicationContext(), "record_dish_tag_name");
		// A missing preference reads as the empty string, so it is stored as "0" at once; later
		// reads then always take one of the two branches below.
		if("".equals(isAutoOpenCamera)){
			isAutoOpenCamera="0";
			SharePersistent.getInstance().savePerference(getApplicationContext(), "record_dish_tag_name", isAutoOpenCamera);
			((ImageView)findViewById(R.id.auto_open_camera)).setImageResource(R.drawable.btn_off);
		}else if("1".equals(isAutoOpenCamera)){
			((ImageView)findViewById(R.id.auto_open_camera)).setImageResource(R.drawable.btn_on);
		}else{
			((ImageView)findViewById(R.id.auto_open_camera)).setImageResource(R.drawable.btn_off);
		}
		// Flips the in-memory flag and the icon together, then saves the new value straight away
		// rather than waiting for onDestroy.
		findViewById(R.id.auto_open_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("1".equals(isAutoOpenCamera)){
					isAutoOpenCamera="0";
					((ImageView)findViewById(R.id.auto_open_camera)).setImageResource(R.drawable.btn_off);
				}else{
					isAutoOpenCamera="1";
					((ImageView)findViewById(R.id.auto_open_camera)).setImageResource(R.drawable.btn_on);
				}
				SharePersistent.getInstance().savePerference(getApplicationContext(), "record_dish_tag_name", isAutoOpenCamera);
			}
		});
		findViewById(R.id.setting_user_photo_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), UpdatePersonalActivity.class));
			}
		});
		findViewById(R.id.setting_startlist_layout).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), WeekDaRenActivity.class));
			}
		});
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result code is set before the confirm dialog appears, so the caller receives
				// 546 even if the user cancels and then leaves the screen.
				setResult(546);
				exit();
			}
		});

		sinaLayout = (RelativeLayout) findViewById(R.id.share_setting_layout_sina);
		qqZoneLayout = (RelativeLayout) findViewById(R.id.share_setting_layout_qq);
		tencentLayout = (RelativeLayout) findViewById(R.id.share_setting_layout_tencent);

		sinabindView = (ImageView) findViewById(R.id.sina_bind);
		qqzonebindView = (ImageView) findViewById(R.id.qq_bind);
		tencentbindView = (ImageView) findViewById(R.id.tencent_bind);

		// Passed as the negative button of every unbind dialog; it adds no action of its own, so
		// cancelling leaves both the token and the server binding untouched.
		final DialogInterface.OnClickListener cencelClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		sinaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A valid token means the row acts as unbind; without one, the click starts
				// authorization.
				if (SinaWeibo.isTokenCorrect(SettingActivity.this)) {
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Channel "1" is the same code bindSocialAccount sends for this
							// account and the code fc is compared against in updateSNSView.
							unbindSocial(SinaWeibo.userId, "1");
							SinaWeibo.deleteToken(SettingActivity.this);
							updateSNSView();
						}
					};
					Common.builder(SettingActivity.this).setTitle("提示")
							.setMessage("确认取消新浪微博授权吗？")
							.setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();
				} else {
					WeiboHelper.reqAccessToken(SettingActivity.this, new WeiboHelper.RequestTokenListener() {

						@Override
						public void onCompleted() {
							Toast.makeText(context, "授权成功", Toast.LENGTH_SHORT)
									.show();
							updateSNSView();
							// Divided by 1000 before sending; QZone does the same with mExpiresIn,
							// so the server receives both expiries in seconds.
							long expire = SinaWeibo
									.getToken(getApplicationContext())
									.getExpiresTime() / 1000;
							bindSocialAccount(
									1,
									SinaWeibo.userId,
									SinaWeibo.getToken(getApplicationContext())
											.getToken(), String.valueOf(expire), "");
						}

						@Override
						public void onFailed() {
							Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT)
									.show();
							updateSNSView();
						}
					});
				}
			}
		});

		qqZoneLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (qzone.satisfyConditions()) {
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							unbindSocial(QZone.mOpenId, "2");
							qzone.logout();
							updateSNSView();
						}
					};
					Common.builder(SettingActivity.this).setTitle("提示")
							.setMessage("确认取消QQ空间授权吗？")
							.setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();

				} else {
					qzone.auth(new QZone.OAuthListener() {

						@Override
						public void onFailed() {
							updateSNSView();
						}

						@Override
						public void onCompelete() {
							updateSNSView();
							// Binds once at once with an empty nick, then again after the profile
							// call returns with the nickname. If that call fails, the first
							// binding stands without a nick.
							bindSocialAccount(2, QZone.mOpenId,
									QZone.mAccessToken,
									String.valueOf(QZone.mExpiresIn / 1000L), "");
							qzone.getUserInfo(new com.tencent.tauth.http.Callback() {

								@Override
								public void onSuccess(Object obj) {
									com.tencent.tauth.bean.UserInfo qqUserInfo = (com.tencent.tauth.bean.UserInfo) obj;
									bindSocialAccount(
											2,
											QZone.mOpenId,
											QZone.mAccessToken,
											String.valueOf(QZone.mExpiresIn / 1000L),
											qqUserInfo.getNickName());
								}

								@Override
								public void onFail(int ret, String msg) {

								}

							});
						}
					});
				}
			}
		});

		tencentLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tencentWeibo.hasOAuthed()) {
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tencentWeibo.deleteToken();
							updateSNSView();
							unbindSocial(tencentWeibo.getOpenId(), "5");
						}
					};
					Common.builder(SettingActivity.this).setTitle("提示")
							.setMessage("确认取消腾讯微博授权吗？")
							.setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClick).show();
				} else {
					// Only starts the grant; the result comes back through onActivityResult, which
					// completes the binding.
					tencentWeibo.getOAuthV2ImplicitGrant();
				}
			}
		});

		// youdao note
		youdaoLayout = (RelativeLayout) findViewById(R.id.share_setting_layout_youdao);

		youdaobindView = (ImageView) findViewById(R.id.youdao_bind);
		youdaoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (YunbijiHelper.getInstance(getApplicationContext()).isSessionKeyValid()) {
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							YunbijiHelper.getInstance(getApplicationContext()).deleteToken(
									getApplicationContext());
							updateSNSView();
						}
					};
					Common.builder(SettingActivity.this).setTitle("提示").setMessage("确认取消云笔记授权吗？")
							.setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();

				} else {
					YunbijiHelper.getInstance(getApplicationContext())
							.getRequestToken(context, new YunbijiHelper.ShareListener() {

								@Override
								public void onSuccess() {
									// The Toast and the view refresh are posted to the UI thread
									// so they never run on the thread the listener calls back on.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "授权成功", 0).show();
											updateSNSView();
										}
									});
								}

								@Override
								public void onFailed() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "授权失败", 0).show();
										}
									});
								}
							});
				}
			}
		});

		ImageView likeView = (ImageView) findViewById(R.id.bind_like);
		if (SystemSetting.getInstance(context).isBindLike()) {
			likeView.setImageResource(R.drawable.btn_on);
		} else {
			likeView.setImageResource(R.drawable.btn_off);
		}

		// The icon shows the opposite of the value read before the click, and that opposite is
		// then stored, so icon and setting stay in step. The comment and follow rows below work
		// the same way.
		likeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = SystemSetting.getInstance(context).isBindLike();
				if (isChecked) {
					((ImageView) v).setImageResource(R.drawable.btn_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_on);
				}
				SystemSetting.getInstance(context).setBindLike(!isChecked);
			}
		});

		ImageView commentView = (ImageView) findViewById(R.id.bind_comment);
		if (SystemSetting.getInstance(this).isBindComment()) {
			commentView.setImageResource(R.drawable.btn_on);
		} else {
			commentView.setImageResource(R.drawable.btn_off);
		}

		commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = SystemSetting.getInstance(context).isBindComment();
				if (isChecked) {
					((ImageView) v).setImageResource(R.drawable.btn_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_on);
				}
				SystemSetting.getInstance(context).setBindComment(!isChecked);
			}
		});

		ImageView followView = (ImageView) findViewById(R.id.bind_follow);
		if (SystemSetting.getInstance(context).isBindFollow()) {
			followView.setImageResource(R.drawable.btn_on);
		} else {
			followView.setImageResource(R.drawable.btn_off);
		}

		followView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = SystemSetting.getInstance(context).isBindFollow();
				if (isChecked) {
					((ImageView) v).setImageResource(R.drawable.btn_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_on);
				}
				SystemSetting.getInstance(context).setBindFollow(!isChecked);
			}
		});

		// Each view's tag holds its array index, so one listener shape serves all four switches. A
		// click changes only values, which is uploaded later in setMessageSwitch.
		for (int i = 0; i < drawables.length; i++) {
			((ImageView) findViewById(drawables[i])).setTag(i);
			((ImageView) findViewById(drawables[i])).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// isChecked here means "currently off": for example, values[1] == 0 turns
					// index 1 on and sets it to 1.
					boolean isChecked = values[index] == 0;
					if (isChecked) {
						((ImageView) v).setImageResource(R.drawable.btn_on);
						values[index] = 1;
					} else {
						((ImageView) v).setImageResource(R.drawable.btn_off);
						values[index] = 0;
					}
				}
			});
		}
		updateSNSView();
		getAppVersionName(context);
	}

	/**
	 * Nothing is cleared until the user confirms; cancelling only closes the dialog.
	 */
	private void exit() {
		Common.builder(context).setMessage("确定要退出登录吗?").setTitle("提示")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
							UserInfo.getInstance(getApplicationContext()).logout();
							LoginManager.logOutManager();
						}
						// Every social session is cleared, including accounts this screen never
						// binds, along with notifications, saved feedback fields, the e-mail
						// history, the message repository and cookies.
						RenrenOAuthObject mRenren = new RenrenOAuthObject(current);
						mRenren.clearSession(current);
						SinaWeibo.deleteToken(current);
						QQHelper.logout(current);
						QZone.getInstance(current).logout();
						new TencentWeibo(current).deleteToken();
						YunbijiHelper.getInstance(current).deleteToken(current);
						NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						mNM.cancelAll();
						SharePersistent.getInstance().deletePerference(current,
								"feedback_content");
						SharePersistent.getInstance().deletePerference(current,
								"feedback_email");
						SharePersistent.getInstance().deletePerference(current, "email_history");
						MessageRepository.free();

						CookieManager cookieMgr = new CookieManager(current);
						cookieMgr.clear(App.app);
						// Announces the logout to any receiver listening for this action before
						// the screen is replaced.
						sendBroadcast(new Intent().setAction("com.cyveren.yummydiary.Intent.USER_LOG_OUT"));
						
						Intent intent = new Intent(getApplicationContext(), StartActivity.class);
						// CLEAR_TOP removes activities above StartActivity if it is already in the
						// task, and logo_show_time 0 is passed to it as an extra.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("logo_show_time", 0);
						startActivity(intent);
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

	}

	@Override
	public void free() {

	}

	/**
	 * Returning true makes this screen require a logged-in user.
	 */
	@Override
	protected boolean needLogin() {
		return true;
	}

	/**
	 * fc matches the channel code of the account the user logged in with (1, 2 or 5, the same
	 * codes used for bind and unbind). That row is disabled and shows a fixed marker, so the login
	 * account cannot be unbound from here. The cloud-note row, never a login account, follows its token.
	 */
	private void updateSNSView() {
		if (UserInfo.getInstance(current).fc == 1) {
			sinaLayout.setEnabled(false);
			sinabindView.setVisibility(View.GONE);
			findViewById(R.id.sina_bind_default).setVisibility(View.VISIBLE);
		} else {
			sinaLayout.setEnabled(true);
			sinabindView.setVisibility(View.VISIBLE);
			findViewById(R.id.sina_bind_default).setVisibility(View.GONE);

			if (SinaWeibo.isTokenCorrect(current)) {
				sinabindView.setImageResource(R.drawable.btn_on);
			} else {
				sinabindView.setImageResource(R.drawable.btn_off);
			}
		}

		if (UserInfo.getInstance(current).fc == 2) {
			qqZoneLayout.setEnabled(false);
			qqzonebindView.setVisibility(View.GONE);
			findViewById(R.id.qq_bind_default).setVisibility(View.VISIBLE);
		} else {
			qqZoneLayout.setEnabled(true);
			qqzonebindView.setVisibility(View.VISIBLE);
			findViewById(R.id.qq_bind_default).setVisibility(View.GONE);
			if (qzone.satisfyConditions()) {
				qqzonebindView.setImageResource(R.drawable.btn_on);
			} else {
				qqzonebindView.setImageResource(R.drawable.btn_off);
			}
		}

		if (UserInfo.getInstance(current).fc == 5) {
			tencentLayout.setEnabled(false);
			tencentbindView.setVisibility(View.GONE);
			findViewById(R.id.tencent_bind_default).setVisibility(View.VISIBLE);
		} else {
			tencentLayout.setEnabled(true);
			tencentbindView.setVisibility(View.VISIBLE);
			findViewById(R.id.tencent_bind_default).setVisibility(View.GONE);
			if (tencentWeibo.hasOAuthed()) {
				tencentbindView.setImageResource(R.drawable.btn_on);
			} else {
				tencentbindView.setImageResource(R.drawable.btn_off);
			}
		}

		if (YunbijiHelper.getInstance(current).isSessionKeyValid()) {
			youdaobindView.setImageResource(R.drawable.btn_on);
		} else {
			youdaobindView.setImageResource(R.drawable.btn_off);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both SDK callbacks receive every result; each one decides for itself whether the request
		// code belongs to it.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {

			@Override
			public void onError() {
				Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(JSONObject obj) {
				updateSNSView();
				Toast.makeText(context, "授权成功", Toast.LENGTH_SHORT).show();
				// getExpiresIn is read as a lifetime in seconds and made absolute. For example,
				// "3600" with the clock at 1,000,000,000,000 ms gives 1,000,003,600,000 ms, sent
				// as "1000003600" seconds.
				long expires = Long.parseLong(tencentWeibo.getExpiresIn());
				expires = expires * 1000 + System.currentTimeMillis();
				bindSocialAccount(5, tencentWeibo.getOpenId(), tencentWeibo.getAccessToken(), String.valueOf(expires / 1000), "");
				// Sends a second binding that carries the account's display name once the profile
				// request answers.
				getTencentWeiboUserInfo(expires);
			}
		});
	}

	/**
	 * Writes the version into the versionName view and returns it. A null or empty name returns ""
	 * without touching the view, and an exception is logged and returns whatever was read before
	 * the failure.
	 */
	public String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			} else {
				TextView textView = (TextView) findViewById(R.id.versionName);
				textView.setText("写食派V" + versionName);
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The switches are saved and uploaded only here, so changes made on this screen reach the
		// server only when the activity is destroyed.
		setMessageSwitch();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, so link states and profile edits made in other
		// activities are redrawn.
		updateSNSView();
		if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).userPhoto)) {
			imageViewHolder.request(headImage, R.drawable.image_default_color, UserInfo.getInstance(getApplicationContext()).userPhoto);
		} else {
			headImage.setImageResource(R.drawable.default_user_photo);
		}
		userName.setText(UserInfo.getInstance(getApplicationContext()).nick);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees the image requests on stop; onStart asks for the photo again, which reloads the
		// avatar when the screen comes back.
		imageViewHolder.free();
	}

	private void getTencentWeiboUserInfo(final long exipresIn) {
		// Uses a new TencentWeibo instance rather than the field, and binds with that instance's
		// open id and access token.
		final TencentWeibo tencentWeibo = new TencentWeibo(context);
		tencentWeibo.getUserInfo(new TencentWeibo.TencentWeiboListener() {

			@Override
			public void onError() {
			}

			@Override
			public void onComplete(JSONObject obj) {
				try {
					// The "data" object of the reply is mapped onto TencentUserInfo. Any failure,
					// including a missing key, is swallowed and no second binding is sent.
					TencentUserInfo userInfo = (TencentUserInfo) ReflectionFactory.create(obj.getJSONObject("data"),
							TencentUserInfo.class);
					bindSocialAccount(5, tencentWeibo.getOpenId(), tencentWeibo.getAccessToken(), String.valueOf(exipresIn / 1000),
							userInfo.name);
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * Fire-and-forget: the result and any exception are ignored, so the local token state does not
	 * depend on the server's answer.
	 */
	private void unbindSocial(String auid, String channel) {
		Protocol p = WebAPI.getUnbindSocial(getApplicationContext(), auid, channel);
		p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean b) {

			}

			@Override
			public void onException(Exception e) {

			}
		});
	}

	protected void bindSocialAccount(int channel, String auid, String token, String expireIn, String nick) {
		// Bindings are sent only while the user is logged in; otherwise the new token stays local
		// and the server never learns of it.
		if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
			Protocol p = WebAPI.getBindSocialAccount(getApplicationContext(), channel + "", auid, token, expireIn, nick);
			p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
				@Override
				public void onResult(Bean o) {}

				@Override
				public void onException(Exception e) {}
			});
		}
	}

	private void getMessageSwitch() {
		if (getMsgProtocol != null) {
			getMsgProtocol.cancel();
		}
		// The progress indicator is dismissed in both callbacks, on success and on failure alike.
		Common.showProgress(this.context, false);
		getMsgProtocol = WebAPI.getMsgSwitch(this.getApplicationContext());
		getMsgProtocol.startTrans(new Protocol.OnJsonProtocolResult(SwitchesBean.class) {
			@Override
			public void onResult(final Bean b) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							SwitchesBean bean = (SwitchesBean) b;
							// Only listed types overwrite values; any type the server omits keeps
							// its previous value. For example, a reply holding only {type 6,
							// switchset 0} sets values[2] to 0 and turns bind_has_favor off, while
							// the other three stay on.
							for (int i = 0; i < bean.switches.size(); i++) {
								for (int j = 0; j < type.length; j++) {
									if (bean.switches.get(i).type == type[j]) {
										values[j] = bean.switches.get(i).switchset;
									}
								}
							}
						} catch (Exception e) {
							Logger.w(e);
						}

						for (int i = 0; i < drawables.length; i++) {
							if (values[i] == 0) {
								((ImageView) findViewById(drawables[i])).setImageResource(R.drawable.btn_off);
							} else {
								((ImageView) findViewById(drawables[i])).setImageResource(R.drawable.btn_on);
							}
						}
						Common.dismissProgress();
					}
				});
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
				handler.post(new Runnable() {
					public void run() {
						// On failure the values last saved to UserInfo replace the array, so the
						// screen shows the previous session's choices instead of the all-on
						// default.
						values = UserInfo.getInstance(getApplicationContext()).getMsgSwitch();
						for (int i = 0; i < drawables.length; i++) {
							if (values[i] == 0) {
								((ImageView) findViewById(drawables[i])).setImageResource(R.drawable.btn_off);
							} else {
								((ImageView) findViewById(drawables[i])).setImageResource(R.drawable.btn_on);
							}
						}
						Common.dismissProgress();
					}
				});
			}
		});
	}

	private void setMessageSwitch() {
		// The values are cached locally before the upload, so getMessageSwitch can fall back to
		// them even if this request fails.
		UserInfo.getInstance(getApplicationContext()).setMsgSwitch(values);
		JSONArray jArray = new JSONArray();
		try {
			// Builds one {"type", "switch"} object per index, for example
			// [{"type":4,"switch":1},…], sent as a single JSON string.
			for (int i = 0; i < type.length; i++) {
				JSONObject app = new JSONObject();
				app.put("type", type[i]);
				app.put("switch", values[i]);
				jArray.put(app);
			}
		} catch (JSONException e) {
		}

		Protocol protocol = WebAPI.setMsgSwitch(getApplicationContext(), jArray.toString());
		protocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean bean) {
			}

			@Override
			public void onException(Exception e) {
			}
		});
	}
}
