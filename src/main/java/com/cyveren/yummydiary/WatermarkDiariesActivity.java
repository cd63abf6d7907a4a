/*
 * Shows the diaries of one watermark event. onCreate resolves a watermark id from the launching
 * intent, fetches that watermark's detail through WebAPI, and passes it to a
 * WatermarkDiariesFragment hosted in list_container, which is then refreshed. Broadcasts for the
 * actions added in onRegisterReceiverAction either open a ShareWidget for a diary or start
 * DiaryDetailActivity. The share widget's callbacks can save the diary's first image to the media
 * store with its labels drawn on it, send a report as feedback, or broadcast a delete request.
 * Protocol callbacks post their view work onto the handler.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.Watermarks;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.framgent.WatermarkDiariesFragment;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.widget.TitleBar;

public class WatermarkDiariesActivity extends BaseActivity {
	/**
	 * Created along with the activity; every Protocol callback posts its UI work here instead of
	 * touching views directly.
	 */
	private Handler handler = new Handler();
	private int watermarkId;
	/**
	 * Stays null until a detail request succeeds; the failure callback uses that null to decide
	 * whether to close the screen.
	 */
	private Watermarks.Watermark watermark;
	/**
	 * Kept so that a repeated requestWatermarkDetail cancels the earlier transfer before starting
	 * a new one.
	 */
	private Protocol getWatermarkDetailProtocol;
	/**
	 * Value handed to the WatermarkDiariesFragment constructor when a new fragment has to be
	 * created.
	 */
	private final int ANALYSIS = 5;
	private WatermarkDiariesFragment fragment;
	private ShareWidget shareWidget;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_watermark_diaries);

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		View leftView = View.inflate(App.app, R.layout.v_title_text_more, null);
		((TextView) leftView.findViewById(R.id.title_mine_name)).setText("水印活动");
		
		titleBar.addLeftView(leftView);
		FragmentManager fm = getSupportFragmentManager();
		// Looking the fragment up first reuses the one the FragmentManager restores after
		// recreation, so a second copy is not added to list_container.
		fragment = (WatermarkDiariesFragment) fm.findFragmentById(R.id.list_container);
		if (fragment == null) {
			fragment = new WatermarkDiariesFragment(ANALYSIS);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.list_container, fragment);
			ft.commit();
		}
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// When the "watermark_id" extra is present, or extras come without a URI, only
			// "watermark_id" is read, and it defaults to 0. Otherwise the URI is parsed.
			if(bundle!=null && (bundle.containsKey("watermark_id") || getIntent().getData() == null)){
			watermarkId = getIntent().getIntExtra("watermark_id", 0);
			}else{
						// URI path: the id comes from the "id" query parameter. A missing or empty
						// parameter leaves watermarkId at 0, and a non-numeric one throws. With no
						// extras and no data URI, getData() returns null and the same catch
						// finishes the activity.
						String id = null;
						try {
							id = getIntent().getData().getQueryParameter("id");
							if (!Tools.isEmptyString(id)) {
								watermarkId = Integer.parseInt(id);
								Logger.e("WGW", "watermarkId>>"+watermarkId);
							}
						} catch (Exception e) {
							// finish() does not end onCreate, so the return keeps the share widget
							// and the detail request from being set up.
							finish();
							return;
						}
					}
		}
		
		
		shareWidget = (ShareWidget)findViewById(R.id.share_widget);
		shareWidget.setActivity(this);
		shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener(){

			@Override
			public void onSave(final Diaries.Diary diary) {
				ContentResolver cr = getContentResolver();
				 if (ImageCacheProtocol.contains(App.app, diary.images.get(0).dish_image_url)) {
					 
					 
					 Bitmap photoBitmap = null;
						try {
							photoBitmap = BitmapTools.getBitmap(ImageCacheProtocol.getCachePath(getApplicationContext(), diary.images.get(0).dish_image_url), Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels, Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels);
							int size = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
							Matrix matrix = new Matrix();
							// Separate x and y factors stretch the photo to a size-by-size square.
							// For example, a 720×960 decode on a 1080-pixel-wide screen gives
							// factors 1.5 and 1.125, and both sides end at 1080.
							float scaleWidht = ((float) size) / photoBitmap.getWidth();
							float scaleHeight = ((float) size) / photoBitmap.getHeight();
							matrix.setScale(scaleWidht, scaleHeight);
							photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
							if(photoBitmap!=null){
								 // The label backgrounds are decoded with their nine-patch chunks,
								 // so NinePatch objects can be built for CtsCanvas to draw with.
								 Bitmap bitmapLeft = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_left);
								 NinePatch ninePatchLeft = new NinePatch(bitmapLeft,bitmapLeft.getNinePatchChunk(), null);
								 Bitmap bitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_right);
								 NinePatch ninePatchRight = new NinePatch(bitmapRight,bitmapRight.getNinePatchChunk(), null);
								// Canvas needs a mutable bitmap, so the scaled photo is drawn into
								// a new ARGB_8888 bitmap of the same size before the labels go on
								// top.
								Bitmap bitmapForSave = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
								 Canvas canvas = new Canvas(bitmapForSave);
								 canvas.drawBitmap(photoBitmap, 0, 0, null);

							// draw the image's labels on top of the photo
							for (int i = 0; i < diary.images.get(0).cts.size(); i++) {
								// A null entry in cts is skipped rather than failing the whole
								// save.
								if(diary.images.get(0).cts.get(i) != null) {
									CtsCanvas cc = new CtsCanvas(diary.images.get(0).cts.get(i), new Paint());
									cc.draw(canvas, ninePatchLeft, ninePatchRight, false, 0);
								}
							}
							 canvas.save(Canvas.ALL_SAVE_FLAG);

								// insertImage returns null when the media store does not take the
								// image, and then no toast appears. The title is the current time
								// in milliseconds, so saves made at different moments get
								// different titles.
								if (MediaStore.Images.Media.insertImage(cr, bitmapForSave,
								                            System.currentTimeMillis()+"" , "From Example Journal") != null) {
							
									Toast.makeText(App.app, "成功保存到相册", Toast.LENGTH_SHORT).show();
								}
							}

							
						} catch (Exception e) {
							Logger.w(e);
						} catch (OutOfMemoryError e) {
							// OutOfMemoryError is an Error, not an Exception, so it needs its own
							// catch. Both failures are only logged, and the user sees nothing.
							Logger.w(e);
						}
				}
			}

			@Override
			public void onReport(Diaries.Diary diary) {
				// The report is sent as a feedback entry from the signed-in user's email and id,
				// with the diary id in the message text.
				Protocol p = WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email, "举报日记 " + diary.diary_id, UserInfo.getInstance(App.app).userid);
				p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean b) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									Toast.makeText(getApplicationContext(), "举报成功", 0).show();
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
								// Unlike the success path, this one checks isDestory() and
								// dismisses the progress dialog. A WebAPIException shows its own
								// message, while any other failure shows a generic network
								// message.
								if (!isDestory()) {
									try {
										Common.dismissProgress();
										if (e instanceof WebAPIException) {
											Toast.makeText(getApplicationContext(), e.getMessage(), 0).show();
										} else {
											Toast.makeText(getApplicationContext(), "信号不小心被吃掉了,再试一次吧。", 0).show();
										}
									} catch (Exception e2) {
										Logger.w(e2);
									}
								}
							}
						});
					}

				});
			}

			@Override
			public void onDelete(Diaries.Diary diary) {
				// Deletion is not done here: the diary id is only broadcast under the DELETE_DEARY
				// action.
				Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
				intent.putExtra("diary_id", diary.diary_id);
				sendBroadcast(intent);
			}

		});

		// Runs after watermarkId has been resolved, so the request uses the id from the intent, or
		// 0 if none was found.
		requestWatermarkDetail();

	}

	/**
	 * Shows a progress dialog and cancels any transfer still running before it requests the
	 * watermark. On success the detail is stored in watermark and pushed into the fragment before
	 * the fragment refreshes.
	 */
	private void requestWatermarkDetail() {
		Common.showProgress(context, false);
		if (getWatermarkDetailProtocol != null) {
			getWatermarkDetailProtocol.cancel();
			getWatermarkDetailProtocol = null;
		}
		getWatermarkDetailProtocol = WebAPI.getWatermark(context, watermarkId);
		getWatermarkDetailProtocol.startTrans(new Protocol.OnJsonProtocolResult(Watermarks.Watermark.class) {

			@Override
			public void onResult(Bean bean) {
				// Assigned on the callback's thread before posting, so any later failure sees a
				// non-null watermark once a request has succeeded.
				watermark = (Watermarks.Watermark) bean;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!isDestory()) {
							try {
								Common.dismissProgress();
								fragment.setWatermarkDetail(watermark);
								fragment.refresh();
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					}
				});

			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!isDestory()) {
							try {
								Common.dismissProgress();
								// Only a failure before any successful load shows the toast and
								// closes the screen; after an earlier success the activity stays
								// open with the old data.
								if (watermark == null) {
									Toast.makeText(context, "获取数据失败", 0).show();
									WatermarkDiariesActivity.this.finish();
								}
							} catch (Exception e) {

							}
						}
					}
				});
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// imageViewHolder is inherited from BaseActivity and is freed each time the activity
		// stops, not only on destroy.
		imageViewHolder.free();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRegisterReceiverAction(IntentFilter intentFilter) {
		intentFilter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
		// These two actions are exactly the ones onHandleReceiveBroadcast branches on.
		intentFilter.addAction("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT");
	}

	@Override
	protected void onHandleReceiveBroadcast(Intent intent) {
		Logger.e("onHandleReceiveBroadcast : " + intent.getAction());
		if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
			Diaries.Diary d= (Diaries.Diary) intent.getSerializableExtra("diary_detail");
			// Type 2 is used for the viewer's own diary and type 1 for anyone else's. The check
			// parses the stored userid string, so a non-numeric id throws NumberFormatException.
			if(d.author.user_id==Integer.parseInt(UserInfo.getInstance(App.app).userid)){
				showShareWidget(2, d);
			}else{
				showShareWidget(1, d);
			}
		}else if(intent.getAction().equals("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT")){
			Diaries.Diary d= (Diaries.Diary) intent.getSerializableExtra("diary_detail");
			Intent i = new Intent(App.app, DiaryDetailActivity.class);
			i.putExtra("diary_detail", d);
			// The diary travels as a Serializable extra, and show_soft_input is set to 1 only for
			// the comment action.
			i.putExtra("show_soft_input", 1);
			startActivity(i);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Back first closes a visible share widget and consumes the event. The default
				// back handling runs only when the widget is absent or hidden.
				if(shareWidget!=null&&shareWidget.getVisibility()==View.VISIBLE){
					shareWidget.hide();
					return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}
	/**
	 * type selects the widget's mode: onHandleReceiveBroadcast passes 2 for the viewer's own diary
	 * and 1 otherwise.
	 */
	public void showShareWidget(int type, Diaries.Diary d) {
		shareWidget.setDataBean(type, d);
		shareWidget.show();
	}


}
