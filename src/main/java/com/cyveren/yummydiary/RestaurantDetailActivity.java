/*
 * Shows one restaurant's details. It reads a location id from the launching intent, either as a
 * serialized business, as an int extra, or from a URI "id" query parameter, and fetches the
 * business on resume while none is loaded. The result goes to a list fragment. A popup under the
 * title-bar share button sends the fetched locationBean to SNS or WeChat sharing. List broadcasts
 * open the ShareWidget or the diary detail screen, and the widget's callbacks save a labelled
 * picture, report a diary or broadcast a delete. Network callbacks post to the handler and check
 * isDestory before touching views, and free cancels the request and drops pending posts.
 */
package com.cyveren.yummydiary;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.framgent.RestaurantDetailListFragment;
import com.cyveren.yummydiary.repository.UploadLocationNameHistoryRepository;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class RestaurantDetailActivity extends BaseActivity {
	/**
	 * Sent to getLocationDetail and placed in the share link; stays 0 when the intent carries none
	 * of the expected extras.
	 */
	private int locationId;

	private Businesses.BusinessBasic basic;

	/**
	 * Upper bound on stored upload-location history; addToHistory drops the oldest entry once the
	 * list grows past it.
	 */
	private final int MAX_HISTORIES = 3;

	public static final int SHARE_TYPE_DIARY = 1;
	public static final int SHARE_TYPE_BUSINESS = 2;
	/**
	 * Nothing in this class reassigns it, so gotoShare always attaches the business.
	 */
	private int shareType = SHARE_TYPE_BUSINESS;

	private ShareWidget shareWidget;

	/**
	 * Created with the activity on the main thread; network callbacks post through it before
	 * touching views.
	 */
	private Handler handler = new Handler();

	/**
	 * Kept so a new request or free can cancel the one in flight.
	 */
	private Protocol getLocationDetailProtocol;

	/**
	 * Null until the first successful fetch; onResume refetches while it is null, and every share
	 * action ignores clicks while it is null.
	 */
	private Businesses.Business locationBean;

	private ImageView shareBtn;

	private RestaurantDetailListFragment fragment;

	private PopupWindow window;
	private View popupView;

	private final int ANALYSIS = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_restaurant_detail_fragment);

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);

		TextView leftView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		leftView.setText("餐厅信息");
		titleBar.addLeftView(leftView);

		Logger.d("oncreate test", "restaurant activity start");

		shareBtn = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
		shareBtn.setImageResource(R.drawable.title_share);
		titleBar.addRightView(shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// window is created by initPopupView later in onCreate, so this listener depends
				// on onCreate having run to the end.
				if (window.isShowing()) {
					hideView();
				} else {
					showView();
				}
			}
		});

		ImageView rightView = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
		// The camera button is added to the title bar but starts hidden.
		rightView.setVisibility(View.GONE);
		titleBar.addRightView(rightView);
		rightView.setImageResource(R.drawable.btn_camera_white);
		rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the location in upload history before opening the camera; addToHistory
				// ignores null, so a tap before the fetch finishes skips history.
				addToHistory(locationBean);
				Intent i = new Intent();
				i.putExtra("upload_diary_position", locationBean);
				openCamera(i);
			}
		});

		// Reuses the fragment the manager restored after recreation, so a second list is not added
		// over it.
		fragment = (RestaurantDetailListFragment) getSupportFragmentManager().findFragmentById(R.id.list_container);
		if (fragment == null) {
			fragment = new RestaurantDetailListFragment(ANALYSIS);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.add(R.id.list_container, fragment);
			ft.commit();
		}

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// "diary_place" wins over "diary_place_id"; with it, locationId comes from
				// basic.location.id.
				if (bundle.containsKey("diary_place")) {
					basic = (Businesses.BusinessBasic) bundle.getSerializable("diary_place");
					locationId = basic.location.id;
				} else if (bundle.containsKey("diary_place_id")) {
					locationId = bundle.getInt("diary_place_id");
				}
			} else {
				// With no extras the intent is treated as a URI: "?id=123" gives 123. A missing
				// URI or a non-numeric id such as "abc" throws, and the activity finishes before
				// the popup or widget is set up.
				try {
					String url = getIntent().getData().getQueryParameter("id");
					if (!Tools.isEmptyString(url)) {
						locationId = Integer.parseInt(url);
					}
				} catch (Exception e) {
					finish();
					return;
				}

			}

		}

		// Must run before any click on shareBtn, whose listener dereferences window.
		initPopupView();
		shareWidget = (ShareWidget) findViewById(R.id.share_widget);
		shareWidget.setActivity(this);

		shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener() {

			@Override
			public void onSave(Diaries.Diary diary) {
				ContentResolver cr = getContentResolver();
				// Only saves when the first image is already in the image cache; otherwise the tap
				// does nothing.
				if (ImageCacheProtocol.contains(App.app, diary.images.get(0).dish_image_url)) {
					Bitmap bitmap;
					try {
						bitmap = BitmapTools.getBitmap(
								ImageCacheProtocol.getCachePath(getApplicationContext(), diary.images.get(0).dish_image_url),
								Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels,
								Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels);

						int minLength = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;

						Matrix m = new Matrix();
						// Scales to a square of screen width: with a width of 1080 and an 800x600
						// bitmap, the factors are 1.35 and 1.8 and the result is 1080x1080.
						m.setScale(minLength / (float) bitmap.getWidth(), minLength / (float) bitmap.getHeight());
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

						if (bitmap != null) {
							// Left and right nine-patch label backgrounds, which CtsCanvas
							// stretches behind each tag's text.
							Bitmap labelBackgroundBitmapLeft = BitmapFactory.decodeResource(getResources(),
									R.drawable.upload_diary_picture_label_left);
							NinePatch ninePatchLeft = new NinePatch(labelBackgroundBitmapLeft,
									labelBackgroundBitmapLeft.getNinePatchChunk(), null);

							Bitmap labelBackgroundBitmapRight = BitmapFactory.decodeResource(getResources(),
									R.drawable.upload_diary_picture_label_right);
							NinePatch ninePatchRight = new NinePatch(labelBackgroundBitmapRight,
									labelBackgroundBitmapRight.getNinePatchChunk(), null);

							// A fresh ARGB_8888 bitmap gives a mutable canvas target; the photo is
							// drawn first so the labels end up on top.
							Bitmap saveBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(saveBitmap);
							canvas.drawBitmap(bitmap, 0, 0, null);

							// draw each tag label of the first image onto the saved picture
							int j = diary.images.get(0).cts.size();
							for (int i = 0; i < j; i++) {
								// Null tags are skipped rather than drawn.
								if (diary.images.get(0).cts.get(i) == null)
									continue;
								new CtsCanvas(diary.images.get(0).cts.get(i), new Paint())
										.draw(canvas, ninePatchLeft, ninePatchRight, false, 0);
							}

							canvas.save(Canvas.ALL_SAVE_FLAG);

							// insertImage returns null on failure, in which case no toast appears;
							// the title is the current time in milliseconds.
							if (MediaStore.Images.Media.insertImage(cr, saveBitmap, System.currentTimeMillis() + "", "From Sample FoodDiary") != null) {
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
				// The report is sent as feedback under the current user's email and id, with the
				// diary id in the message.
				Protocol p = WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email, "举报日记 " + diary.diary_id,
						UserInfo.getInstance(App.app).userid);

				p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean arg0) {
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
								if (isDestory())
									return;

								try {
									Common.dismissProgress();
									// A WebAPIException shows its own message; any other failure
									// shows a generic network message.
									if (e instanceof WebAPIException)
										Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(getApplicationContext(), "信号不小心被吃掉了,再试一次吧。", Toast.LENGTH_SHORT).show();
								} catch (Exception ex) {
									Logger.w(ex);
								}

							}
						});
					}
				});

			}

			@Override
			public void onDelete(Diaries.Diary diary) {
				// Nothing is deleted here; the diary id is broadcast for whichever receiver
				// registers this action.
				Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
				intent.putExtra("diary_id", diary.diary_id);
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * 请求餐厅详情
	 */
	private void requestRestaurantDetail() {

		// The progress dialog is dismissed in both callbacks.
		Common.showProgress(context, false);

		// Cancels an earlier request so only the latest one can deliver a result.
		if (getLocationDetailProtocol != null) {
			getLocationDetailProtocol.cancel();
			getLocationDetailProtocol = null;
		}

		getLocationDetailProtocol = WebAPI.getLocationDetail(context, locationId);
		getLocationDetailProtocol.startTrans(new Protocol.OnJsonProtocolResult(Businesses.Business.class) {

			@Override
			public void onResult(Bean o) {
				Businesses.Business business = (Businesses.Business) o;
				// Assigned before the post, so onResume treats the business as loaded even if the
				// activity is gone before the UI update runs.
				locationBean = business;

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isDestory()) {
							return;
						}

						try {
							Common.dismissProgress();
							Logger.e("requestRestaurantDetail OnJsonProtocolResult");
							// The fragment needs the business set before refresh redraws the list.
							fragment.setRestaurantDetail(locationBean);
							fragment.refresh();

						} catch (Exception e) {
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isDestory()) {
							return;
						}

						try {
							Common.dismissProgress();

							// A failure is fatal only when no business has been loaded: the toast
							// is shown and the activity finishes.
							if (locationBean == null) {
								Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
								finish();
							}

						} catch (Exception ex) {
						}
					}
				});
			}
		});
	}

	private void initPopupView() {
		popupView = View.inflate(context, R.layout.v_popup_view_share, null);
		// Full screen and non-focusable (false), so key events still reach the activity, which is
		// why onKeyDown closes the popup on back.
		window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

		// A touch on the popup's own view dismisses it; returning false leaves the event
		// unconsumed.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideView();
				return false;
			}
		});

		// Each SNS button passes its own type code to gotoShare; the two WeChat buttons go through
		// WXHelper instead.
		popupView.findViewById(R.id.popup_share_sina).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideView();
				gotoShare(0);
			}
		});

		popupView.findViewById(R.id.popup_share_qzone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideView();
				gotoShare(2);
			}
		});

		popupView.findViewById(R.id.popup_share_qqweibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideView();
				gotoShare(1);
			}
		});

		popupView.findViewById(R.id.popup_share_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideView();
				shareToWeixin();
			}
		});

		popupView.findViewById(R.id.popup_share_wfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideView();
				shareToWFriend();
			}
		});

		// This share entry is hidden.
		popupView.findViewById(R.id.popup_share_youdao_layout).setVisibility(View.GONE);
	}

	private void hideView() {
		if (window != null) {
			window.dismiss();
		}
	}

	private void showView() {
		if (window != null) {
			// Drops the full-screen popup down from the share button.
			window.showAsDropDown(shareBtn);
		}
	}

	private void shareToWeixin() {
		if (locationBean == null || locationBean.location == null) {
			return;
		}

		// Entries are title, link and description, passed to WXHelper in that order.
		String[] text = getWeixinText();

		// The app icon is the thumbnail.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_f);
		WXHelper.sendToWX(context, bitmap, text[0], text[1], text[2], null);
	}

	private void shareToWFriend() {
		if (locationBean == null || locationBean.location == null) {
			return;
		}

		String[] text = getWeixinText();

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_f);
		WXHelper.sendToPengYouQuan(context, bitmap, text[0], text[1], text[2], null);
	}

	private String[] getWeixinText() {
		String[] text = new String[3];
		text[0] = "我在写食派发现一家餐厅，求陪同！";
		text[1] = "http://m.foodsite.example/store/" + locationId + ".html";

		StringBuilder sb = new StringBuilder();
		// The description joins name, address and cost with full-width commas: name A, address B
		// and cost 50 give "A，B，人均50元。". When address is set but name is empty, the text starts
		// with a comma.
		if (!TextUtils.isEmpty(locationBean.location.name)) {
			sb.append(locationBean.location.name);
		}

		if (!TextUtils.isEmpty(locationBean.location.address)) {
			sb.append("，").append(locationBean.location.address);
		}

		if (locationBean.cost > 0) {
			sb.append("，人均").append(locationBean.cost).append("元");
		}

		// The closing full stop is added only when a field was appended; otherwise the description
		// is empty.
		if (sb.length() > 0) {
			sb.append("。");
		}

		text[2] = sb.toString().trim();
		return text;
	}

	private void gotoShare(int type) {
		if (locationBean == null) {
			return;
		}

		Intent intent = new Intent(context, ShareToSNSActivity.class);
		intent.putExtra("share_type", type);

		// The business is attached only for the business share type.
		if (shareType == SHARE_TYPE_BUSINESS) {
			intent.putExtra("business", locationBean);
		}
		startActivity(intent);
	}

	/**
	 * Keeps the history newest first, de-duplicated by exact lat/lon equality and capped at
	 * MAX_HISTORIES. Adding D to [A,B,C] gives [D,A,B,C], then [D,A,B] after the trim; a location
	 * with B's coordinates leaves the list unsaved.
	 */
	private void addToHistory(Businesses.BusinessBasic loction) {
		if (loction == null) {
			return;
		}

		ArrayList<Businesses.BusinessBasic> histories = UploadLocationNameHistoryRepository.getInstance(context).getHistories(context);
		if (histories == null) {
			histories = new ArrayList<Businesses.BusinessBasic>();
		}

		for (int i = 0; i < histories.size(); i++) {
			Businesses.BusinessBasic history = histories.get(i);
			// A null entry ends the method without saving anything.
			if (history == null) {
				return;
			}

			if (history.location.getLat() == loction.location.getLat() && history.location.getLon() == loction.location.getLon()) {
				return;
			}

		}
		histories.add(0, loction);

		// Removes the oldest entry, which is last because new ones go to index 0.
		if (histories.size() > MAX_HISTORIES) {
			histories.remove(histories.size() - 1);
		}
		UploadLocationNameHistoryRepository.getInstance(getApplicationContext()).saveRecord(context, histories);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;

		// Back first closes an open popup and consumes the key; only then does back reach the base
		// activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (window != null && window.isShowing()) {
				hideView();
				consumed = true;
			} else {
				consumed = super.onKeyDown(keyCode, event);
			}

		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public void free() {
		// Releases what the activity holds: the loaded lists are cleared, the request is
		// cancelled, and removeCallbacksAndMessages(null) drops every pending post, so no callback
		// runs after this.
		if (locationBean != null) {
			locationBean.comments.clear();
			locationBean.diaries.clear();
		}

		if (getLocationDetailProtocol != null) {
			getLocationDetailProtocol.cancel();
			getLocationDetailProtocol = null;
		}

		handler.removeCallbacksAndMessages(null);

		if (popupView != null) {
			unbindDrawables(popupView);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches only while nothing is loaded, so returning from the camera or a share screen
		// does not reload.
		if (locationBean == null) {
			requestRestaurantDetail();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The inherited image holder is freed on every stop.
		imageViewHolder.free();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRegisterReceiverAction(IntentFilter filter) {
		// The two list-item actions this screen handles in onHandleReceiveBroadcast.
		filter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
		filter.addAction("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT");
	}

	@Override
	protected void onHandleReceiveBroadcast(Intent intent) {
		Logger.e("onHandleReceiveBroadcast : " + intent.getAction());
		if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
			Diaries.Diary d = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
			// userid is stored as a string and parsed here. The author's own diary opens the
			// widget with SHARE_TYPE_BUSINESS, and other people's diaries open it with
			// SHARE_TYPE_DIARY.
			if (d.author.user_id == Integer.parseInt(UserInfo.getInstance(App.app).userid))
				showShareWidget(SHARE_TYPE_BUSINESS, d);
			else
				showShareWidget(SHARE_TYPE_DIARY, d);
		} else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT")) {
			Diaries.Diary d = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
			Intent i = new Intent(App.app, DiaryDetailActivity.class);
			i.putExtra("diary_detail", d);
			// Opens the diary detail with the soft-input flag set to 1.
			i.putExtra("show_soft_input", 1);
			startActivity(i);
		}
	}

	public void showShareWidget(int type, Diaries.Diary d) {
		// The data must be set before show so the widget displays this diary.
		shareWidget.setDataBean(type, d);
		shareWidget.show();
	}

}
