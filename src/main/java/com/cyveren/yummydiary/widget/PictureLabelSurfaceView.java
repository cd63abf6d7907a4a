/*
 * Shows a diary photo scaled to the screen width and draws text labels over it that the user adds,
 * drags, flips or deletes by touch. onTouchEvent sorts each gesture into a tap, a long press or a
 * drag. A tap on empty space opens RecordDiaryDishTagActivity for a result, and the host activity
 * must pass that result to inputCallback, which adds a label at the last touch point. A Timer
 * ticks every 20 ms and posts to a Handler that invalidates the view, and the counter it advances
 * is handed to every label's draw call as the animation value. getBitmap renders the labels onto a
 * copy for export, and destroy stops the timer.
 */
package com.cyveren.yummydiary.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RecordDiaryActivity;
import com.cyveren.yummydiary.RecordDiaryDishTagActivity;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Context given to a constructor must be a RecordDiaryActivity, because init casts it and
 * later starts the tag activity from it.
 */
public class PictureLabelSurfaceView extends View {
	private Bitmap mBitmap;
	private CtsCanvas mNormalCtsCanvas;
	/**
	 * Label hit by the current ACTION_DOWN, or null; moves, taps and the delete dialog act on it.
	 */
	private CtsCanvas mTouchCtsCanvas;
	private RecordDiaryActivity mRecordDiaryActivity;
	private float mInitTouchX;
	private float mInitTouchY;
	private float mLastTouchY;
	private float mTouchX;
	private float mTouchY;
	private float mLastTouchX;
	private int mTouchSlop;
	private int mTapTimeout;
	private long touchDownTime;
	private boolean isOnLongClick = true;
	private int mScreenWidth;
	/**
	 * While true, the marker bitmap is drawn at the last touch point; it is set when the tag
	 * activity opens and cleared in inputCallback.
	 */
	private boolean mIsDrawNomralPoint = false;
	private Bitmap mPointBitmap = null;
	private List<CtsCanvas> mCtsCanvasList;
	/**
	 * True while a label is being dragged; it is returned from onTouchEvent and from the canScroll
	 * methods.
	 */
	private boolean isMovingTag = false;
	public String photoPath;

	private NinePatch mNinePatchLeft;
	private NinePatch mNinePatchRight;
	private Timer timer;

	/**
	 * Runs on the Timer's background thread, so it only advances the counter and posts a message;
	 * the redraw itself happens in handler.
	 */
	private class RefreshTimerTask extends TimerTask {
		private static final int DELAY = 0;
		private static final int PERIOD = 20; // ms

		@Override
		public void run() {
			try {
				handler.obtainMessage(0).sendToTarget();
				// The counter goes 0, 20, 40 and so on; after 4000 the next tick gives 4020, which
				// is above 4000, so it resets to 0.
				number += PERIOD;
				if (number > 4000) {
					number = 0;
				}
			} catch (Exception e) {
			}
		}
	}

	float number = 0;

	/**
	 * invalidate runs here on the looper that created the view, not on the Timer thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	public PictureLabelSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public PictureLabelSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mRecordDiaryActivity = (RecordDiaryActivity) context;
		mCtsCanvasList = new ArrayList<CtsCanvas>();
		mPaint = new Paint();
		mScreenWidth = Device.getInstance(App.app.getApplicationContext())
				.getDisplayMetrics().widthPixels;
		mTouchSlop = ViewConfiguration.get(App.app).getScaledPagingTouchSlop();
		mTapTimeout = 300;
		// The timer starts at construction and keeps firing every 20 ms until destroy cancels it.
		timer = new Timer();
		timer.scheduleAtFixedRate(new RefreshTimerTask(),
				RefreshTimerTask.DELAY, RefreshTimerTask.PERIOD);
		ViewConfiguration.get(App.app);
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
		ViewConfiguration.get(App.app);
		tapTimeout = ViewConfiguration.getTapTimeout();
	}

	/**
	 * Called from ACTION_UP after onTouchEvent has already checked slop and the long-press
	 * timeout; this adds a 300 ms limit and compares the last two event positions.
	 */
	public void onClick() {
		Logger.e("dou_guo", "ACTION_ON_CLICK");
		if (System.currentTimeMillis() - touchDownTime < mTapTimeout
				&& !(Math.abs(mLastTouchX - mTouchX) >= mTouchSlop)
				&& !(Math.abs(mLastTouchY - mTouchY) >= mTouchSlop)) {
			if (mTouchCtsCanvas != null) {
				try {
					showDelectLabelDialog();
				} catch (Exception e) {
				}
			} else {
				// The five-label limit is checked only when no placeholder label is showing;
				// otherwise the placeholder is dropped and a new label is started.
				if (mNormalCtsCanvas == null) {
					if (mCtsCanvasList.size() >= 5) {
						Toast.makeText(App.app.getApplicationContext(),
								R.string.picture_label_max, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				} else {
					mNormalCtsCanvas = null;
				}
				mIsDrawNomralPoint = true;
				Intent intent = new Intent(App.app.getApplicationContext(),
						RecordDiaryDishTagActivity.class);
				mRecordDiaryActivity.startActivityForResult(intent,
						REQUEST_CODE);
			}
		}
	}

	public void onLongClick() {
		Logger.e("dou_guo", "ACTION_LONG_CLICK");
		// Whether the flip happened is decided by labelReversal; the hit label is released only
		// when it returns true.
		if (mTouchCtsCanvas != null && mTouchCtsCanvas.labelReversal()) {
			Logger.e("dou_guo", "reversal picture label!");
			mTouchCtsCanvas = null;
		}
	}

	private int longPressTimeout;

	private int tapTimeout;

	/**
	 * Reports the view as scrollable only while a label is dragged, so parents that consult these
	 * methods leave that gesture to this view.
	 */
	@Override
	public boolean canScrollVertically(int direction) {
		return isMovingTag;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return isMovingTag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logger.touchEvent("onTouch: ", event);
		boolean ret = true;
		long diffTime;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			Logger.e("dou_guo", "ACTION_DOWN");
			touchDownTime = System.currentTimeMillis();
			mTouchCtsCanvas = null;
			mTouchX = event.getX();
			mTouchY = event.getY();
			mInitTouchX = mTouchX;
			mInitTouchY = mTouchY;
			isOnLongClick = true;
			// Labels are hit-tested in list order, and the first one whose isTouch returns true
			// wins.
			for (CtsCanvas ctsCanvas : mCtsCanvasList) {
				if (ctsCanvas.isTouch(mTouchX, mTouchY)) {
					mTouchCtsCanvas = ctsCanvas;
					isMovingTag = true;
					break;
				}
			}
			mLastTouchX = event.getX();
			mLastTouchY = event.getY();
			// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view; the
			// last-touch fields are set here because this return skips the assignment after the
			// switch.
			return ret;
		}
		case MotionEvent.ACTION_MOVE: {
			Logger.e("dou_guo", "ACTION_MOVE");
			mTouchX = event.getX();
			mTouchY = event.getY();

			// A -1 start point means ACTION_UP or ACTION_CANCEL already ended the gesture, so a
			// MOVE without a fresh DOWN starts a new one from here.
			if (mInitTouchX == -1 || mInitTouchY == -1) {
				touchDownTime = System.currentTimeMillis();
				mInitTouchX = mTouchX;
				mInitTouchY = mTouchY;
				isOnLongClick = true;
			}
			diffTime = System.currentTimeMillis() - touchDownTime;

			// A long press is only seen on a MOVE event that arrives after longPressTimeout while
			// the finger is still within slop; once the finger leaves the slop box, long-press
			// checks stop for that gesture.
			if (isOnLongClick) {
				if (Math.abs(mInitTouchX - mTouchX) < mTouchSlop
						&& Math.abs(mInitTouchY - mTouchY) < mTouchSlop) {
					if (diffTime > longPressTimeout) {
						onLongClick();
						return true;
					}
				} else {
					isOnLongClick = false;
				}
			}

			if (mTouchCtsCanvas != null) {
				// The drag delta is measured from the previous event, not from the start point, so
				// each MOVE shifts the label by the distance since the last one.
				mTouchCtsCanvas.move(event.getX() - mLastTouchX, event.getY()
						- mLastTouchY);
				isMovingTag = true;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			isMovingTag = false;
			Logger.e("dou_guo", "ACTION_UP");
			diffTime = System.currentTimeMillis() - touchDownTime;
			mTouchX = event.getX();
			mTouchY = event.getY();
			Logger.e("onTouch", "mTouchX: " + mTouchX + " mTouchY: " + mTouchY
					+ " mInitTouchX: " + mInitTouchX + " mInitTouchY: "
					+ mInitTouchY + " mTouchSlop: " + mTouchSlop
					+ " diffTime: " + diffTime + " longPressTimeout: "
					+ longPressTimeout);

			// For example, with a slop of 16 px, lifting 10 px from the start within
			// longPressTimeout counts as a tap.
			if (Math.abs(mTouchX - mInitTouchX) < mTouchSlop
					&& Math.abs(mTouchY - mInitTouchY) < mTouchSlop
					&& diffTime < longPressTimeout) {
				onClick();
			}
			mInitTouchX = -1;
			mInitTouchY = -1;
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			isMovingTag = false;
			mInitTouchX = -1;
			mInitTouchY = -1;
			break;
		}
		// The next MOVE measures its drag delta from these positions.
		mLastTouchX = event.getX();
		mLastTouchY = event.getY();
		return isMovingTag;
	}

	public void destroy() {
		timer.purge();
		timer.cancel();
	}

	/**
	 * The host activity passes its onActivityResult values to inputCallback, which only handles
	 * this request code.
	 */
	private final int REQUEST_CODE = 509;

	Paint mPaint;

	/**
	 * Uses local_image_url when a filter name is set, otherwise local_src_image_url.
	 */
	public void setDiaryImage(final Diaries.DiaryImage diaryImage) {
		photoPath = diaryImage.local_image_url;
		if (TextUtils.isEmpty(diaryImage.filter_name)) {
			photoPath = diaryImage.local_src_image_url;
		}
		mBitmap = Common.transImage(App.app.getApplicationContext(), photoPath,
				900, 1200);
		Matrix matrix = new Matrix();
		// The scale fits the width to the screen: a 900-px-wide bitmap on a 1080-px screen gives
		// 1.2, so 900x1200 becomes 1080x1440.
		float m1 = (float) mScreenWidth / (float) mBitmap.getWidth();
		matrix.setScale(m1, m1);
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
				mBitmap.getHeight(), matrix, true);
		if (diaryImage.cts == null) {
			diaryImage.cts = new ArrayList<Diaries.Cts>();
		}
		if (mNinePatchLeft == null) {
			Bitmap labelBackgroundBitmapLeft = BitmapFactory.decodeResource(
					getResources(),
					R.drawable.upload_diary_picture_label_left);
			mNinePatchLeft = new android.graphics.NinePatch(
					labelBackgroundBitmapLeft,
					labelBackgroundBitmapLeft.getNinePatchChunk(), null);
		}
		if (mNinePatchRight == null) {
			Bitmap labelBackgroundBitmapRight = BitmapFactory
					.decodeResource(
							getResources(),
							R.drawable.upload_diary_picture_label_right);
			mNinePatchRight = new android.graphics.NinePatch(
					labelBackgroundBitmapRight,
					labelBackgroundBitmapRight.getNinePatchChunk(), null);
		}
		// An image with no labels gets a placeholder label, which drawCts shows only while the
		// list stays empty.
		if (diaryImage.cts.isEmpty()) {
			String nomralText = getResources().getText(R.string.normal_label_text).toString();
			mNormalCtsCanvas = new CtsCanvas(nomralText, mPaint);
			mTouchCtsCanvas = null;
		} else {
			for (Diaries.Cts cts : diaryImage.cts) {
				mCtsCanvasList.add(new CtsCanvas(cts, mPaint));
			}
		}
	}

	public List<CtsCanvas> getCtsCanvas() {
		return mCtsCanvasList;
	}

	/**
	 * The placeholder is drawn only when the list is empty and isDrawNormalCts is true; null
	 * entries in the list are skipped.
	 */
	private void drawCts(Canvas canvas, boolean isDrawNormalCts,
			boolean isDrawAnimation, float size) {
		if (mCtsCanvasList.isEmpty()) {
			if (isDrawNormalCts && mNormalCtsCanvas != null) {
				mNormalCtsCanvas.draw(canvas, mNinePatchLeft, mNinePatchRight,
						isDrawAnimation, size);
			}
		} else {
			for (int i = 0, size1 = mCtsCanvasList.size(); i < size1; i++) {
				if (mCtsCanvasList.get(i) != null) {
					mCtsCanvasList.get(i).draw(canvas, mNinePatchLeft, mNinePatchRight,
							isDrawAnimation, size);
				}
			}
		}
	}

	public void drawNomralPoint(Canvas canvas) {
		if (mIsDrawNomralPoint) {
			if (mPointBitmap == null) {
				mPointBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.upload_diary_picture_label_point);
			}
			// Both coordinates are shifted by the same picture_label_center_x dimension.
			canvas.drawBitmap(
					mPointBitmap,
					mLastTouchX
							- App.app
									.getResources()
									.getDimension(
											R.dimen.picture_label_center_x),
					mLastTouchY
							- App.app
									.getResources()
									.getDimension(
											R.dimen.picture_label_center_x),
					mPaint);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mBitmap != null) {
			mPaint.setAntiAlias(true);
			mPaint.setColor(getResources().getColor(R.color.white));
			canvas.drawBitmap(mBitmap, new Matrix(), mPaint);
			drawCts(canvas, true, true, number);
			drawNomralPoint(canvas);
		}
	}

	/**
	 * The marker is cleared whatever the result; a null intent or a missing name extra throws
	 * inside the try and adds nothing, and blank names are skipped.
	 */
	public void inputCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			try {
				mIsDrawNomralPoint = false;
				if (resultCode == Activity.RESULT_OK) {
					String text = data.getStringExtra("record_dish_tag_name")
							.trim();
					if (!TextUtils.isEmpty(text)) {
						mCtsCanvasList.add(new CtsCanvas(mLastTouchX, mLastTouchY,
								text, mPaint));
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public void showDelectLabelDialog() {
		Common.builder(mRecordDiaryActivity)
				.setTitle(R.string.warm_prompt)
				.setMessage(R.string.delect_label_yes_or_no)
				.setNegativeButton(R.string._cancel, null)
				.setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes whatever mTouchCtsCanvas holds when OK is pressed, not when the
						// dialog opened.
						mCtsCanvasList.remove(mTouchCtsCanvas);
					}

				}).show();
	}

	/**
	 * With labels, the photo is copied and the labels are drawn with no placeholder and no
	 * animation; without labels, the displayed bitmap instance itself is returned.
	 */
	public Bitmap getBitmap(boolean isAddCts) {
		Bitmap bitmap;
		if (isAddCts) {
			bitmap = Bitmap.createBitmap(mBitmap.getWidth(),
					mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas bufferCanvas = new Canvas(bitmap);
			bufferCanvas.drawBitmap(mBitmap, 0, 0, null);
			drawCts(bufferCanvas, false, false, 0);
			bufferCanvas.save(Canvas.ALL_SAVE_FLAG);
		} else {
			bitmap = mBitmap;
		}
		return bitmap;
	}
}
