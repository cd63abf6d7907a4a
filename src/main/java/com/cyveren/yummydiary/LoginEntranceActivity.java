/*
 * Shows a full-screen entrance with four touch targets: two third-party sign-ins, a screen for the
 * app's own account login and phone registration. A third-party sign-in runs as a chain: the
 * provider SDK authorizes, checkLogin shows a progress dialog and fetches the provider profile,
 * thirdPartLogin sends the provider id to the web API, and on success handler message 1 refreshes
 * the local user record and opens the next screen. The steps share the channel, isNewRegist and
 * thirdPartLoginProtocol fields and the UserInfo singleton, which the profile callbacks fill
 * before the avatar sync reads it. Touch handling drives the pressed look by hand and uses
 * isOuside so that dragging off a button cancels its action.
 */
package com.cyveren.yummydiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.QzoneUserMessage;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.UserMessage;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.EditUserInfoBean;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.bean.UserLoginBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.QQHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.weibo.net.Weibo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEntranceActivity extends BaseActivity implements
		View.OnTouchListener {
	/**
	 * Both channel strings must parse as integers, because thirdPartLogin receives Integer.valueOf
	 * of them, for example "2" becomes 2.
	 */
	private final String CHANNEL_SINA = "1";
	private final String CHANNEL_QZONE = "2";

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private final int ACTION_CYVEREN_LOGIN = 1;
	private final int ACTION_MOBILE_REGIST = 2;

	private ImageView qqIcon;
	private TextView qqText;
	private View qqLogin;
	private ImageView sinaIcon;
	private TextView sinaText;
	private View sinaLogin;
	private ImageView cyverenIcon;
	private TextView cyverenText;
	private View cyverenLogin;
	private ImageView mobileIcon;
	private TextView mobileText;
	private View mobileRegist;

	/**
	 * Holds the login request that is in flight, so that a new sign-in or free() can cancel it
	 * first.
	 */
	private Protocol thirdPartLoginProtocol;

	/**
	 * Copied from the login response's newly field. 0 sends the user to MainActivity, and any
	 * other value opens a follow-up screen chosen by channel.
	 */
	private int isNewRegist = 0;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Common.dismissProgress();
				showMessage("\u767b\u5f55\u6210\u529f");
				try {
					// getUserInfo parses the stored user id with Integer.parseInt. Its exceptions
					// are swallowed here so that a bad id still lets the login and navigation
					// below go ahead.
					getUserInfo();
				} catch (Exception e) {
				}
				LoginManager.logInManager();
				Intent it = null;
				// The channel field read here was set by the last thirdPartLogin call, as the
				// string form of its int channel.
				if (isNewRegist == 0) {
					it = new Intent(getApplicationContext(), MainActivity.class);

					it.putExtra("tab_bar_index", 1);
					// SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity and drops
					// the activities above it, and the extra selects tab 1.
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					if (channel.equals(LoginActivity.CHANNEL_SINA)) {
						it = new Intent(getApplicationContext(),
								SinaFriendsActivity.class);
						it.putExtra("sina_activity_state", 1);
					} else if (channel.equals(LoginActivity.CHANNEL_RENREN)) {
						it = new Intent(getApplicationContext(),
								RenrenFriendsActivity.class);
						it.putExtra("renren_activity_state", 1);
					} else {
						it = new Intent(getApplicationContext(),
								NoteWorthyFollowActivity.class);
					}
				}
				startActivity(it);
				// Finishing removes the entrance from the back stack, so Back from the next screen
				// does not return here.
				finish();
			} else if (msg.what == 2) {
				Common.dismissProgress();
				showMessage((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_login_entrance);

		// Makes the window full screen, so the entrance is drawn without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initUI();
	}

	private void initUI() {
		qqIcon = (ImageView) this.findViewById(R.id.a_login_entrance_qq_icon);
		qqText = (TextView) this.findViewById(R.id.a_login_entrance_qq_text);

		sinaIcon = (ImageView) this
				.findViewById(R.id.a_login_entrance_sina_icon);
		sinaText = (TextView) this
				.findViewById(R.id.a_login_entrance_sina_text);

		cyverenIcon = (ImageView) this
				.findViewById(R.id.a_login_entrance_cyveren_icon);
		cyverenText = (TextView) this
				.findViewById(R.id.a_login_entrance_cyveren_text);

		mobileIcon = (ImageView) this
				.findViewById(R.id.a_login_entrance_mobile_icon);
		mobileText = (TextView) this
				.findViewById(R.id.a_login_entrance_mobile_text);

		qqLogin = this.findViewById(R.id.a_login_entrance_qq_login);
		sinaLogin = this.findViewById(R.id.a_login_entrance_sina_login);
		cyverenLogin = this.findViewById(R.id.a_login_entrance_cyveren_login);
		mobileRegist = this.findViewById(R.id.a_login_entrance_mobile_regist);

		View entranceLayout = this
				.findViewById(R.id.a_login_entrance_layout);
		// loadAnimation returns an animation that starts on its first drawn frame by default, so
		// the fade-in plays when the layout first appears.
		entranceLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.anim_alpha_in));

		// Touch listeners are used instead of click listeners so that the pressed look can be set
		// on down, cleared on up, and the action cancelled when the finger slides off.
		qqLogin.setOnTouchListener(this);
		sinaLogin.setOnTouchListener(this);
		cyverenLogin.setOnTouchListener(this);
		mobileRegist.setOnTouchListener(this);
	}

	/**
	 * Set when a move leaves the touched view. It suppresses the action on the next ACTION_UP and
	 * is reset after every up.
	 */
	private boolean isOuside = false;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for every event consumes the whole gesture, so the later MOVE and UP
		// events keep arriving at this listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.a_login_entrance_qq_login:
				setQQOnTouch(MotionEvent.ACTION_DOWN);
				break;
			case R.id.a_login_entrance_sina_login:
				setSinaOnTouch(MotionEvent.ACTION_DOWN);
				break;
			case R.id.a_login_entrance_cyveren_login:
				setCyverenOnTouch(MotionEvent.ACTION_DOWN);
				break;
			case R.id.a_login_entrance_mobile_regist:
				setMobileOnTouch(MotionEvent.ACTION_DOWN);
				break;
			default:
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			// An action fires only if the finger never left the view during the move and the
			// release point is still inside it.
			if (!isOuside) {
				switch (v.getId()) {
				case R.id.a_login_entrance_qq_login:
					if (isInsideView(v, event)) {
						qqLogin();
					}
					setQQOnTouch(MotionEvent.ACTION_UP);
					break;
				case R.id.a_login_entrance_sina_login:
					if (isInsideView(v, event)) {
						weiboReqAccessToken();
					}
					setSinaOnTouch(MotionEvent.ACTION_UP);
					break;
				case R.id.a_login_entrance_cyveren_login:
					if (isInsideView(v, event)) {
						Intent it = new Intent(this, LoginActivity.class);
						startActivityForResult(it, ACTION_CYVEREN_LOGIN);
					}
					setCyverenOnTouch(MotionEvent.ACTION_UP);
					break;
				case R.id.a_login_entrance_mobile_regist:
					if (isInsideView(v, event)) {
						Intent it = new Intent(this, RegistByPhoneActivity.class);
						startActivityForResult(it, ACTION_MOBILE_REGIST);
					}
					setMobileOnTouch(MotionEvent.ACTION_UP);
					break;
				default:
					break;
				}
			}
			isOuside = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the finger leaves, all four buttons are reset, not only the touched one,
			// because the switch above is not used here.
			if (!isInsideView(v, event)) {
				setQQOnTouch(MotionEvent.ACTION_UP);
				setSinaOnTouch(MotionEvent.ACTION_UP);
				setCyverenOnTouch(MotionEvent.ACTION_UP);
				setMobileOnTouch(MotionEvent.ACTION_UP);
				isOuside = true;
			}
			break;
		}
		return true;
	}

	/**
	 * Tests the event's raw position against the view's window rectangle, with inclusive edges.
	 * For example, a view at (40,300) sized 200x60 accepts raw x from 40 to 240 and raw y from 300
	 * to 360.
	 */
	public static boolean isInsideView(View v, MotionEvent event) {
		// 获取View所在的坐标
		int[] location = new int[] { 0, 0 };
		v.getLocationInWindow(location);
		int left = location[0];
		int right = left + v.getWidth();
		int top = location[1];
		int bottom = top + v.getHeight();
		if (event.getRawY() >= top && event.getRawY() <= bottom
				&& event.getRawX() >= left && event.getRawX() <= right) {
			return true;
		}
		return false;
	}

	/**
	 * On success, the open id, access token and expiry are stored before checkLogin starts the app
	 * login with the open id. Error and cancel do nothing, because no progress dialog is open yet.
	 */
	private void qqLogin() {
		QQHelper.login(current, new IUiListener() {
			@Override
			public void onError(UiError arg0) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onComplete(JSONObject arg0) {
				QZone.saveToken(App.app, QQHelper.getOpenId(App.app),
						QQHelper.getAccessToken(App.app));
				QZone.saveExpiresin(App.app, QQHelper.getExpiresin(App.app));

				checkLogin(QQHelper.getOpenId(App.app), CHANNEL_QZONE);
			}
		});
	}

	/**
	 * A failure shows its message through runOnUiThread. A success passes the user id held by
	 * SinaWeibo to checkLogin.
	 */
	private void weiboReqAccessToken() {
		WeiboHelper.reqAccessToken(current,
				new WeiboHelper.RequestTokenListener() {

					@Override
					public void onFailed() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showMessage("\u7ed1\u5b9a\u5931\u8d25");
							}
						});
					}

					@Override
					public void onCompleted() {
						checkLogin(SinaWeibo.userId, CHANNEL_SINA);
					}
				});
	}

	/**
	 * An empty id or "0" counts as a failed authorization and only shows a message. UI work goes
	 * through handler.post, guarded by isDestory, so it runs on the main thread and is skipped
	 * once the screen is gone.
	 */
	private void checkLogin(final String auid, final String channel) {
		if (Tools.isEmptyString(auid) || auid.equals("0")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (!isDestory())
							showMessage("\u6388\u6743\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final String loadingText = "\u6388\u6743\u6210\u529f\uff0c\u6b63\u5728\u767b\u5f55\u3002";
					try {
						if (!isDestory())
							Common.showProgress(current, "\u63d0\u793a",
									loadingText, false);
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			});

			// Picks the profile request by channel. Each request ends in thirdPartLogin when it
			// succeeds.
			try {

				// 新浪微博
				if (channel == CHANNEL_SINA) {
					getWeiboUserInfo();
				} 
				// QQ
				else if (channel == CHANNEL_QZONE) {
					getQQUserInfo();
				}
			} catch (Exception exception) {

			}
		}
	}

	/**
	 * Only a non-zero id and a non-empty nick or photo from the response overwrite the local
	 * values. The follow and diary counts are always overwritten, and save then persists the
	 * record. Failures are ignored.
	 */
	private void getUserInfo() {
		WebAPI.getUserInfo(
				context,
				Integer.parseInt(UserInfo.getInstance(context).userid),
				UserInfo.getInstance(context).userid)
				.startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {
					@Override
					public void onResult(Bean o) {
						UserInfoBean userInfoBean = (UserInfoBean) o;
						Users.User bean = userInfoBean.userBean;
						if (bean.user_id != 0)
							UserInfo.getInstance(current).userid = bean.user_id
									+ "";
						if (!Tools.isEmptyString(bean.nick))
							UserInfo.getInstance(current).nick = bean.nick;
						if (!Tools.isEmptyString(bean.user_photo))
							UserInfo.getInstance(current).userPhoto = bean.user_photo;

						UserInfo.getInstance(current).setUserFriendsCount(
								context, bean.following_count);
						UserInfo.getInstance(current).setUserDiaryCount(
								context, bean.diaries_count);
						UserInfo.getInstance(current).setUserFollowerCount(
								context, bean.followers_count);
						UserInfo.getInstance(current)
								.setUserFavorLocationsCount(context,
										bean.favor_locations_count);
						UserInfo.getInstance(current).setUserFavorDiariesCount(
								context, bean.favor_diaries_count);
						UserInfo.getInstance(current).save(context);
					}

					@Override
					public void onException(Exception e) {
					}
				});
	}

	/**
	 * Builds a UserMessage from the JSON response by reflection. thirdPartLogin runs
	 * asynchronously, so the photo and introduction set below are in place before its result calls
	 * the avatar sync again.
	 */
	private void getWeiboUserInfo() {
		WeiboHelper.getUserInfo(current, SinaWeibo.userId,
				new WeiboHelper.RequestUserInfoListener() {
					@Override
					public void onFailed() {
						onWeiboUserInfoError();
					}

					@Override
					public void onCompleted(final String response) {
						try {
							UserMessage userMessage = (UserMessage) ReflectionFactory
									.create(new JSONObject(response),
											UserMessage.class);

							// The city and gender go through string concatenation, so a null value
							// becomes the text "null".
							thirdPartLogin(userMessage.id,
									userMessage.screen_name, ""
											+ userMessage.city, Integer.valueOf(CHANNEL_SINA), ""
											+ userMessage.getGender());
							// avatar_large is preferred. Otherwise the small profile URL has its
							// size segment swapped, for example ".../50/a.jpg" becomes
							// ".../180/a.jpg".
							if (userMessage.avatar_large != null) {
								UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.avatar_large;
							} else if (userMessage.profile_image_url != null) {
								UserInfo.getInstance(getApplicationContext())
										.userPhoto = userMessage.profile_image_url
										.replace("/50/", "/180/");
							}
							if (!Tools
									.isEmptyString(userMessage.description)) {
								UserInfo.getInstance(getApplicationContext()).introduction = userMessage.description;
							}
							UserInfo.getInstance(getApplicationContext()).save(
									current);
							synThirdPartUserAvatar();
						} catch (JSONException e) {
							Logger.w(e);
							onWeiboUserInfoError();
						} catch (Exception e) {
							Logger.w(e);
							onWeiboUserInfoError();
						}

					}
				});
	}

	/**
	 * Used by every failure path of the provider profile request: it closes the progress dialog
	 * and shows the resource error text, if the activity is still alive.
	 */
	private void onWeiboUserInfoError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!isDestory()) {
						Common.dismissProgress();
						showMessage(getResources().getString(
								R.string.WeiboExceptionPoint));
					}
				} catch (Exception e) {
					Logger.w(e);
				}
			}
		});
	}

	/**
	 * A ret of 0 means the profile came back. Any other ret, a parse exception or onError only
	 * closes the progress dialog, without a message.
	 */
	private void getQQUserInfo() {
		QQHelper.getUserInfo(current, new IUiListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onComplete(JSONObject arg0) {
				try {
					QzoneUserMessage userMessage = (QzoneUserMessage) ReflectionFactory
							.create(arg0, QzoneUserMessage.class);

					if (userMessage.ret == 0) {
						// Photo fallback order is figureurl_2, figureurl_1, then figureurl_qq_2.
						// The last branch takes figureurl_qq_1 even when it is empty.
						if (!Tools.isEmptyString(userMessage.figureurl_2)) {
							UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_2;
						} else if (!Tools.isEmptyString(userMessage.figureurl_1)) {
							UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_1;
						} else if (!Tools.isEmptyString(userMessage.figureurl_qq_2)) {
							UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_qq_2;
						} else {
							UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_qq_1;
						}
						// The photo is saved before thirdPartLogin, so the avatar sync can read
						// it.
						UserInfo.getInstance(getApplicationContext()).save(
								current);

						thirdPartLogin(QQHelper.getOpenId(App.app),
								userMessage.nickname, ""
										+ userMessage.getCity(),
								Integer.valueOf(CHANNEL_QZONE),
								"" + userMessage.getGender());
						synThirdPartUserAvatar();
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!isDestory())
									Common.dismissProgress();
							}
						});
					}
				} catch (Exception e) {
					Logger.w(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!isDestory())
								Common.dismissProgress();
						}
					});
				}
			}

			@Override
			public void onError(UiError arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isDestory())
							Common.dismissProgress();

					}
				});
			}
		});
	}

	/**
	 * Either child screen returning RESULT_OK closes the entrance. Every result, those two
	 * included, is also forwarded to the Weibo SDK's authorize callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_CYVEREN_LOGIN && resultCode == Activity.RESULT_OK) {
			finish();
		}
		if (requestCode == ACTION_MOBILE_REGIST && resultCode == Activity.RESULT_OK) {
			finish();
		}
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
	}

	@Override
	public void free() {
		// Removes every pending runnable and message, so no posted UI work or navigation runs
		// after free().
		handler.removeCallbacksAndMessages(null);
		if (thirdPartLoginProtocol != null) {
			thirdPartLoginProtocol.cancel();
			thirdPartLoginProtocol = null;
		}
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	/**
	 * String form of the int channel passed to thirdPartLogin, for example 1 becomes "1". The
	 * success handler reads it.
	 */
	private String channel = "";

	/**
	 * 第三方登录
	 * 
	 * @param auserid
	 *            第三方ID
	 * @param auseraccount
	 *            第三方账号
	 * @param channel
	 *            渠道
	 */
	private void thirdPartLogin(String auserid, String nick,
			String auseraccount, int channel, String gender) {
		// Cancels any earlier request before starting a new one, so at most one login request is
		// in flight through this field.
		this.channel = channel + "";
		if (thirdPartLoginProtocol != null) {
			thirdPartLoginProtocol.cancel();
			thirdPartLoginProtocol = null;
		}
		thirdPartLoginProtocol = WebAPI.getThirdPartLogin(
				this.getApplicationContext(), auserid, nick, auseraccount, ""
						+ channel, gender);
		thirdPartLoginProtocol
				.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
					@Override
					public void onException(final Exception e) {
						Logger.w(e);

						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									if (!isDestory()) {
										Common.dismissProgress();
										if (e instanceof WebAPIException) {
											showMessage(e.getMessage());
											Analytics.onEvent(App.app, 35, 1, 0,0,0, e.getMessage());
										} else {
											showMessage("\u6ce8\u518c\u5931\u8d25");
											Analytics.onEvent(App.app, 35, 1, 0,0,0, e.getMessage());
										}
									}
								} catch (Exception exception) {
									Logger.w(exception);
								}
							}
						});
					}

					@Override
					public void onResult(Bean o) {
						// Stores the login result through LoginModel, then sets isNewRegist before
						// posting, so that message 1 routes by the new value.
						LoginModel loginModel = new LoginModel(
								getApplicationContext());
						UserLoginBean bean = (UserLoginBean) o;
						loginModel.save(bean);

						isNewRegist = bean.newly;
						if (!isDestory()) {
							synThirdPartUserAvatar();
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// The login broadcast goes out before message 1 starts the
										// next screen and finishes this one.
										sendBroadcast(new Intent(
												"com.cyveren.yummydiary.Intent.USER_LOG_IN"));
										if (!isDestory()) {
											Common.dismissProgress();
											handler.sendEmptyMessage(1);
										}
									} catch (Exception e) {
										Logger.w(e);
									}
								}
							});
						}
					}
				});
	}

	/**
	 * 同步第三方用户头像
	 */
	private void synThirdPartUserAvatar() {
		if (Tools.isEmptyString(UserInfo
				.getInstance(getApplicationContext()).userPhoto)) {
			if (!Tools.isEmptyString(UserInfo.getInstance(this.getApplicationContext()).introduction)) {
				Logger.e("--------------introduction : "
						+ UserInfo.getInstance(this.getApplicationContext()).introduction);
				Protocol p = WebAPI.editUserInfo(
						this.getApplicationContext(),
						null,
						UserInfo.getInstance(
								this.getApplicationContext()).nick,
						UserInfo.getInstance(
								this.getApplicationContext()).gender,
						UserInfo.getInstance(
								this.getApplicationContext()).birthday,
						-1, -1,
						UserInfo.getInstance(
								this.getApplicationContext()).introduction);

				p.startTrans(new Protocol.OnJsonProtocolResult(
						EditUserInfoBean.class) {

					@Override
					public void onResult(Bean o) {
						// Replaces the local photo with the one the server returns and persists
						// it. Failures are ignored.
						UserInfo.getInstance(
								getApplicationContext()).userPhoto = ((EditUserInfoBean) o).user_photo;
						UserInfo.getInstance(
								getApplicationContext())
								.save(current);
					}

					@Override
					public void onException(Exception e) {
					}
				});
			}
		} else {
			Logger.e("--------------userPhoto : " + UserInfo
					.getInstance(this.getApplicationContext()).userPhoto);
			Logger.e("--------------introduction : " + UserInfo
					.getInstance(this.getApplicationContext()).introduction);
			ImageCacheProtocol imgP = new ImageCacheProtocol(
					this.getApplicationContext(),
					UserInfo.getInstance(this.getApplicationContext()).userPhoto);
			imgP.startTrans(new ImageCacheProtocol.Reciever() {
				@Override
				public void onProgress(String url, int progress) {
				}

				@Override
				public boolean receiving() {
					return false;
				}

				@Override
				public void onException(String url, Exception e) {
					Logger.w(e);
				}

				@Override
				public void onRecieve(String url, BitmapDrawable bitmap) {
					// The cache path is taken from the current userPhoto, not from the url
					// argument. For example, a cache path of /c/abc is renamed to /c/abc.jpg.
					String imgPath = ImageCacheProtocol.getCachePath(LoginEntranceActivity.this
							.getApplicationContext(), UserInfo
							.getInstance(LoginEntranceActivity.this
									.getApplicationContext()).userPhoto);
					File from = new File(imgPath);
					File to = new File(imgPath + ".jpg");
					@SuppressWarnings("unused")
					boolean b = from.renameTo(to);
					Logger.e("--------------imgPath : " + imgPath);
					Protocol p = WebAPI.editUserInfo(
							LoginEntranceActivity.this.getApplicationContext(),
							imgPath + ".jpg",
							UserInfo.getInstance(
									LoginEntranceActivity.this
											.getApplicationContext()).nick,
							UserInfo.getInstance(
									LoginEntranceActivity.this
											.getApplicationContext()).gender,
							UserInfo.getInstance(
									LoginEntranceActivity.this
											.getApplicationContext()).birthday,
							-1, -1,
							UserInfo.getInstance(
									LoginEntranceActivity.this
											.getApplicationContext()).introduction);

					p.startTrans(new Protocol.OnJsonProtocolResult(
							EditUserInfoBean.class) {

						@Override
						public void onResult(Bean o) {
							// The server's photo URL replaces the third-party one in the saved
							// user record.
							UserInfo.getInstance(
									getApplicationContext()).userPhoto = ((EditUserInfoBean) o).user_photo;
							UserInfo.getInstance(
									getApplicationContext())
									.save(current);
						}

						@Override
						public void onException(Exception e) {
						}
					});
				}
			});
		}
	}

	private void showMessage(String msg) {
		// A duration of 0 is the value of Toast.LENGTH_SHORT.
		Toast.makeText(current, msg, 0).show();
	}

	/**
	 * Pressed state switches the icon, text colour and border drawable. This method resets on
	 * ACTION_OUTSIDE and ACTION_CANCEL as well as UP, while the other three reset only on UP.
	 */
	private void setQQOnTouch(int event) {
		if (event == MotionEvent.ACTION_DOWN) {
			qqIcon.setBackgroundResource(R.drawable.icon_qq_press);
			qqText.setTextColor(getResources().getColor(R.color.app_light_red));
			qqLogin.setBackgroundResource(R.drawable.corners_bg_white_border_press);
		} else if (event == MotionEvent.ACTION_UP
				|| event == MotionEvent.ACTION_OUTSIDE
				|| event == MotionEvent.ACTION_CANCEL) {
			qqIcon.setBackgroundResource(R.drawable.icon_qq_normal);
			qqText.setTextColor(getResources().getColor(R.color.app_white));
			qqLogin.setBackgroundResource(R.drawable.corners_bg_white_border_normal);
		}
	}

	private void setSinaOnTouch(int event) {
		if (event == MotionEvent.ACTION_DOWN) {
			sinaIcon.setBackgroundResource(R.drawable.icon_sina_press);
			sinaText.setTextColor(getResources().getColor(R.color.app_light_red));
			sinaLogin.setBackgroundResource(R.drawable.corners_bg_white_border_press);
		} else if (event == MotionEvent.ACTION_UP) {
			sinaIcon.setBackgroundResource(R.drawable.icon_sina_normal);
			sinaText.setTextColor(getResources().getColor(R.color.app_white));
			sinaLogin.setBackgroundResource(R.drawable.corners_bg_white_border_normal);
		}
	}

	private void setCyverenOnTouch(int event) {
		if (event == MotionEvent.ACTION_DOWN) {
			cyverenIcon.setBackgroundResource(R.drawable.icon_cyveren_press);
			cyverenText.setTextColor(getResources().getColor(R.color.app_light_red));
			cyverenLogin.setBackgroundResource(R.drawable.corners_bg_white_border_press);
		} else if (event == MotionEvent.ACTION_UP) {
			cyverenIcon.setBackgroundResource(R.drawable.icon_cyveren_normal);
			cyverenText.setTextColor(getResources().getColor(R.color.app_white));
			cyverenLogin.setBackgroundResource(R.drawable.corners_bg_white_border_normal);
		}
	}

	/**
	 * Unlike the other buttons, the mobile target changes only its icon and text, not its
	 * container background.
	 */
	private void setMobileOnTouch(int event) {
		if (event == MotionEvent.ACTION_DOWN) {
			mobileIcon.setBackgroundResource(R.drawable.icon_mobile_press);
			mobileText.setTextColor(getResources().getColor(R.color.app_light_red));
		} else if (event == MotionEvent.ACTION_UP) {
			mobileIcon.setBackgroundResource(R.drawable.icon_mobile_normal);
			mobileText.setTextColor(getResources().getColor(R.color.app_white));
		}
	}
}
