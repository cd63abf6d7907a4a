/*
 * Startup screen that resets diary draft state, registers SDKs and analytics, and requests a
 * one-time activation serial before deciding where to go. On the first launch of each installed
 * version code it shows a guide and waits for the guide's click; otherwise it posts start() at
 * once. start() sends logged-in users to the main screen through the handler, refreshing the
 * cached profile in the background, and sends everyone else to the login entrance. Broadcasts
 * received here can open a share widget, whose callbacks save a diary picture with its labels to
 * the gallery, report a diary, or broadcast a delete request.
 */
package com.cyveren.yummydiary;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.yunbiji.YunbijiSDKHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.ActiveBean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.bean.UserLoginBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.GuideImageView;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.ynoteapi.YNoteEntryActivity;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;
import com.weibo.net.Weibo;

import java.io.IOException;

/**
 * 启动页
 */

public class StartActivity extends BaseActivity {
	private QZone qzone;
	/**
	 * Created lazily by initShareWidget the first time showShareWidget finds the share view in the
	 * layout; null until then.
	 */
	private ShareWidget shareWidget;
	/**
	 * Assigned only in the first-launch guide branch of onCreate.
	 */
	GuideImageView guidView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both draft repositories are reset on every launch of this screen, before anything else
		// reads them.
		DiaryDraftRepository.getInstance(getApplicationContext()).resetDiaryState();
		DiaryDraftShowRepository.getInstance(getApplicationContext()).resetDiaryState();
		qzone = QZone.getInstance(context);
		// requestWindowFeature must run before any setContentView, which first happens further
		// down, or the framework throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		YunbijiSDKHelper.getInstance(context).registerApp();
		YNoteEntryActivity.setYNoteExit(getApplicationContext(), false);

		StatService.trackCustomEvent(this, "onCreate", "");
		try {
			// Starts analytics with no app key and version "1.0.0"; a failure is only logged so
			// startup continues.
			StatService.startStatService(this, null, "1.0.0");
		} catch (MtaSDkException e1) {
			Logger.w(e1);
		}

		// Sends the activation request only while no serial is stored; see requestActive.
		requestActive();
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(e);
		}
		// The key is per version code, e.g. versionCode 15 gives "guide_15", so first is true only
		// while that key has never been written.
		boolean first = Tools.isEmptyString(
				SharePersistent.getInstance().getPerference(context, "guide_" + pi.versionCode));
		// Written immediately, so the guide will not show again for this version even if the user
		// leaves before tapping through.
		SharePersistent.getInstance().savePerference(context, "guide_" + pi.versionCode, "first");
		setContentView(R.layout.a_start);
		if (first) {
			// Only when version 14 starts for the first time, the four stored bind settings are
			// removed.
			if (pi.versionCode == 14) {// 至为删除版本14绑定数据
				SharePersistent.getInstance().deletePerference(getApplicationContext(), "setting_bind_collect");

				SharePersistent.getInstance().deletePerference(getApplicationContext(), "setting_bind_comment");

				SharePersistent.getInstance().deletePerference(getApplicationContext(), "setting_bind_follow");

				SharePersistent.getInstance().deletePerference(getApplicationContext(), "setting_bind_like");

			}
			// 第一次显示
			setContentView(R.layout.a_start);
			// The guide stays on screen until its click listener fires, so startup only proceeds
			// when the user taps through.
			findViewById(R.id.guide_layout).setVisibility(View.VISIBLE);
			guidView = (GuideImageView) findViewById(R.id.guide_view_pager);
			guidView.onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					start();
				}
			};
		} else {
			getIntent().getIntExtra("logo_show_time", 2000);

			// A zero delay still defers start() until after onCreate returns, because the runnable
			// is queued on the main thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					start();
				}
			}, 0);
		}
	}


	/**
	 * 判断是不是需要等待，进入登录页
	 */
	private void start() {
		// need_waiting is global rather than per version, so adjustNeedWaiting is true only on the
		// very first call ever, which then stores "1".
		boolean adjustNeedWaiting = false;
		if (Tools.isEmptyString(SharePersistent.getInstance().getPerference(getApplicationContext(), "need_waiting"))) {
			adjustNeedWaiting = true;
			SharePersistent.getInstance().savePerference(getApplicationContext(), "need_waiting", "1");
		}
		// For a logged-in user the profile refresh runs asynchronously while the handler message
		// decides navigation; it never waits for the refresh.
		if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
			requestUserInfo();
			if (!adjustNeedWaiting) {
				handler.sendEmptyMessageDelayed(0, 0);
			} else {
				// On the first-ever start the guide is hidden and the main screen opens 3000 ms
				// later; on later starts message 0 is sent with no delay.
				findViewById(R.id.guide_layout).setVisibility(View.GONE);
				handler.sendEmptyMessageDelayed(0, 3000);
			}
		} else {
			// Without a login, the user goes to the login entrance with a fade-out, and finish()
			// keeps this screen off the back stack.
			startActivity(new Intent(StartActivity.this, LoginEntranceActivity.class));
			overridePendingTransition(0, R.anim.anim_alpha_out);
			finish();
		}
	}


	@Override
	public void free() {

	}

	/**
	 * Shows a progress dialog on the UI thread, then asks the server whether auid and channel are
	 * bound to an account.
	 */
	private void checkLogin(final String auid, final String channel) {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Common.showProgress(StartActivity.this, "提示", "授权成功，正在登录。", false);
			}
		});
		Protocol p2 = WebAPI.checkHasBinding(context, auid, channel);
		p2.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

			@Override
			public void onResult(Bean o) {
				UserLoginBean bean = (UserLoginBean) o;
				LoginModel lm = new LoginModel(getApplicationContext());
				// A bound account is persisted through LoginModel, and message 1 lets the handler
				// re-check the login state and navigate.
				lm.save(bean);

				handler.sendEmptyMessage(1);
			}

			@Override
			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Common.dismissProgress();
						// An IOException only shows a network toast and keeps this screen; any
						// other error sends the user to email binding with the same auid and
						// channel.
						if (e instanceof IOException) {
							Toast.makeText(StartActivity.this, getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT)
									.show();
						} else {
							Intent intent = new Intent(getApplicationContext(), BindCyverenEmailActivity.class);
							intent.putExtra("login_auid", auid);
							intent.putExtra("login_channel", channel);
							startActivity(intent);
							finish();
						}
					}
				});
			}
		});
	}

	private void requestUserInfo() {
		// userid must be a numeric string, since it is parsed as an int for the request.
		Protocol pro = WebAPI.getUserInfo(context,
				Integer.parseInt(UserInfo.getInstance(getApplicationContext()).userid),
				UserInfo.getInstance(getApplicationContext()).userid);
		pro.startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {

			@Override
			public void onResult(Bean o) {
				UserInfoBean userInfoBean = (UserInfoBean) o;
				Users.User userBean = userInfoBean.userBean;

				// A response for a different user id than the one now logged in is dropped, so a
				// stale reply cannot overwrite another user's profile.
				if (userBean.user_id != Integer
						.parseInt(UserInfo.getInstance(context.getApplicationContext()).userid)) {
					return;
				}
				// Plain fields are copied onto the shared UserInfo instance, the counts go through
				// setters, and save() at the end persists them all.
				UserInfo.getInstance(getApplicationContext()).nick = userBean.nick;
				UserInfo.getInstance(getApplicationContext()).userPhoto = userBean.user_photo;
				UserInfo.getInstance(getApplicationContext()).location = userBean.location;
				UserInfo.getInstance(getApplicationContext()).mobile = userBean.mobile;
				UserInfo.getInstance(getApplicationContext()).userCover = userBean.user_cover;
				UserInfo.getInstance(getApplicationContext()).verified = userBean.verified;

				UserInfo.getInstance(getApplicationContext())
						.setUserCreateRecipeCount(context.getApplicationContext(), userBean.recipes_count);
				UserInfo.getInstance(getApplicationContext())
						.setUserDiaryCount(context.getApplicationContext(), userBean.diaries_count);

				UserInfo.getInstance(getApplicationContext())
						.setUserFollowerCount(context.getApplicationContext(), userBean.followers_count);
				UserInfo.getInstance(getApplicationContext())
						.setUserFootprintCount(context.getApplicationContext(), userBean.footprints_count);
				UserInfo.getInstance(getApplicationContext())
						.setUserFriendsCount(context.getApplicationContext(), userBean.following_count);
				UserInfo.getInstance(getApplicationContext())
						.setUserFavorLocationsCount(context.getApplicationContext(), userBean.favor_locations_count);
				UserInfo.getInstance(getApplicationContext())
						.setUserFavorDiariesCount(context, userBean.favor_diaries_count);

				UserInfo.getInstance(context.getApplicationContext()).save(context.getApplicationContext());
			}

			// Failures are ignored, leaving the cached profile as it was.
			@Override
			public void onException(Exception e) {

			}
		});
	}

	/**
	 * Created at field initialisation on the main thread, so its messages run on the UI thread;
	 * messages 0 and 1 are handled the same way.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Login is checked again when the message arrives rather than trusting the state at
			// send time.
			if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("tab_bar_index", 1);
				// SINGLE_TOP with REORDER_TO_FRONT brings an existing main screen forward instead
				// of stacking a new one, and opens it on tab index 1.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
			}
			finish();
		}
	};

	private void requestActive() {
		// Runs only until a serial is stored, so a failed request is retried on the next launch.
		if (Tools.isEmptyString(SharePersistent.getInstance().getPerference(getApplicationContext(), "active_sn"))) {

			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				// Dots are stripped from the version name, e.g. "2.3.1" becomes "231"; the OS
				// field is SDK and release joined by a comma, e.g. "8,2.2".
				String ver = pi.versionName.replace(".", "");
				String imei = Device.getInstance(this).getTelephonyManager().getDeviceId();
				Protocol p1 = WebAPI.getActive(context, ver, Build.MODEL,
						Build.VERSION.SDK + "," + Build.VERSION.RELEASE, imei);
				p1.startTrans(new Protocol.OnJsonProtocolResult(ActiveBean.class) {

					@Override
					public void onResult(Bean o) {
						SharePersistent.getInstance()
								.savePerference(getBaseContext(), "active_sn", ((ActiveBean) o).sn);
					}

					@Override
					public void onException(Exception e) {
						Logger.w(e);
					}
				});
			} catch (Exception e) {
				Logger.w(e);
			}
		}
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to the Weibo authorization callback as well.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
	}


	@Override
	protected void onRegisterReceiverAction(IntentFilter intentFilter) {
		intentFilter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
		intentFilter.addAction("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT");
	}

	@Override
	protected void onHandleReceiveBroadcast(Intent intent) {
		// Source 2 is used when the diary's author is the logged-in user and source 1 otherwise,
		// so the widget can offer owner-only choices.
		if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
			Diaries.Diary d = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
			if (UserInfo.getInstance(App.app).hasLogin()
					&& d.author.user_id == Integer.parseInt(UserInfo.getInstance(App.app).userid)) {
				showShareWidget(2, d);
			} else {
				showShareWidget(1, d);
			}
		} else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT")) {
			Diaries.Diary d = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
			// The comment action opens the diary detail with show_soft_input set to 1.
			Intent i = new Intent(App.app, DiaryDetailActivity.class);
			i.putExtra("diary_detail", d);
			i.putExtra("show_soft_input", 1);
			startActivity(i);
		}
	}

	public void showShareWidget(int source, Diaries.Diary d) {
		if (shareWidget == null) {
			// If the current layout has no share view, the request is silently ignored.
			if (findViewById(R.id.share_widget) == null) {
				return;
			}
			initShareWidget();
		}
		shareWidget.setDataBean(source, d);
		shareWidget.show();
	}

	private void initShareWidget() {
		shareWidget = (ShareWidget) findViewById(R.id.share_widget);
		shareWidget.setActivity(this);
		shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener() {

			@Override
			public void onSave(Diaries.Diary diary) {
				ContentResolver cr = getContentResolver();
				// Saving only works when the first image is already in the image cache; otherwise
				// nothing happens and no message is shown.
				if (ImageCacheProtocol.contains(App.app, diary.images.get(0).dish_image_url)) {
					try {
						Bitmap bitmap = BitmapTools
								.getBitmap(ImageCacheProtocol.getCachePath(getApplicationContext(),
										diary.images.get(0).dish_image_url), Device.getInstance(
										getApplicationContext()).getDisplayMetrics().widthPixels,
										Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels);
						int screenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
						Matrix m = new Matrix();
						// Each axis is scaled to the screen width separately, so the result is
						// always square, e.g. screen 1080 and bitmap 540x720 give scales 2.0 and
						// 1.5, hence 1080x1080.
						m.setScale((float) ((float) screenWidth / (float) bitmap.getWidth()),
								(float) ((float) screenWidth / (float) bitmap.getHeight()));
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
						if (bitmap != null) {
							Bitmap labelBackgroundBitmapLeft = BitmapFactory.decodeResource(getResources(),
									R.drawable.upload_diary_picture_label_left);
							final NinePatch ninePatchLeft = new NinePatch(labelBackgroundBitmapLeft,
									labelBackgroundBitmapLeft.getNinePatchChunk(), null);
							Bitmap labelBackgroundBitmapRight = BitmapFactory.decodeResource(getResources(),
									R.drawable.upload_diary_picture_label_right);
							final NinePatch ninePatchRight = new NinePatch(labelBackgroundBitmapRight,
									labelBackgroundBitmapRight.getNinePatchChunk(), null);
							// A fresh ARGB_8888 bitmap is drawn into so the labels can be painted
							// over the photo without touching the decoded bitmap.
							Bitmap saveBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(saveBitmap);
							canvas.drawBitmap(bitmap, 0, 0, null);
							int j = diary.images.get(0).cts.size();
							// Each non-null label of the first image is drawn with the left and
							// right nine-patch backgrounds at an offset of 0.
							for (int i = 0; i < j; i++) {
								if (diary.images.get(0).cts.get(i) != null) {
									CtsCanvas ctsCanvas = new CtsCanvas(diary.images.get(0).cts.get(i), new Paint());
									ctsCanvas.draw(canvas, ninePatchLeft, ninePatchRight, false, 0.0f);
								}
							}
							canvas.save(Canvas.ALL_SAVE_FLAG);
							// The image is stored with the current time in milliseconds as its
							// title; the success toast shows only when the store returns a URI.
							if (MediaStore.Images.Media.insertImage(cr, saveBitmap,
									System.currentTimeMillis() + "", "From cyveren YummyDiary") != null) {
								Toast.makeText(App.app, "成功保存到相册", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						Logger.w(e);
					} catch (OutOfMemoryError e) {
						Logger.w(e);
					}
				}
			}

			@Override
			public void onReport(Diaries.Diary diary) {
				// Reports go through the feedback API, with the diary id appended to the message
				// text and the user's email and id.
				Protocol p = WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email,
						"举报日记 " + diary.diary_id, UserInfo.getInstance(App.app).userid);
				p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean arg0) {
						// Results are posted to the main-thread handler because toasts must be
						// shown from the UI thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									Toast.makeText(getApplicationContext(), "举报成功", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Once the screen is destroyed the error is dropped instead of
								// touching dialogs or toasts.
								if (isDestory()) {
									return;
								}
								try {
									Common.dismissProgress();
									// Server errors show their own message; any other exception
									// shows a generic network retry message.
									if (e instanceof WebAPIException) {
										Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(getApplicationContext(), "信号不小心被吃掉了,再试一次吧。",
												Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e1) {
									Logger.w(e1);
								}
							}
						});
					}
				});
			}

			@Override
			public void onDelete(Diaries.Diary diary) {
				// Only broadcasts the diary id under the delete action; this screen deletes
				// nothing itself.
				Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
				intent.putExtra("diary_id", diary.diary_id);
				sendBroadcast(intent);
			}
		});
	}
}
