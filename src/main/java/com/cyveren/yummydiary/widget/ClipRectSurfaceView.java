/*
 * Shows a bitmap under a square crop window as wide as the screen, lets the user drag it with one
 * finger and zoom it with two, and cuts that square out of the source bitmap on request. A single
 * 3x3 row-major affine array, mMatrixFloat, holds the scale in [0] and [4] and the translation in
 * [2] and [5], measured from the top-left of the crop square. setBitmap seeds it, the touch
 * handler changes it through the scale and translate helpers, draw renders from it and getBitmap
 * inverts it. setBitmap has to run before the surface is created, since draw reads the bitmap.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.R;

public class ClipRectSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private SurfaceHolder mSurfaceHolder;
	Canvas mCanvas;
	Paint mPaint;
	private Bitmap mBitmap;
	private int mScreenWidth;
	private int mScreenHeight;
	private float mScreenWidthRatio;
	private float mScreenHeightRatio;
	private float NORMAL_SCREEN_WIDTH = 720;
	private float NORMAL_SCREEN_HEIGHT = 1280;
	/**
	 * Title height in reference pixels. Multiplying by the height ratio gives mCurrentTitleHeight:
	 * a 1920-pixel-tall screen gives 1.5 x 120 = 180 pixels, which is where the crop square's top
	 * edge is drawn.
	 */
	private float TITLT_HEIGHT=120;
	private float mCurrentTitleHeight;
	/**
	 * Current transform. Whenever a product is stored, this array is replaced rather than edited.
	 */
	float[] mMatrixFloat;
	/**
	 * Rotation that draw multiplies onto the right of mMatrixFloat. It stays identity until
	 * setMatrixValueRotatw fills it.
	 */
	float[] mMatrixTurnFloat;
	Matrix mMatrix;
	/**
	 * True while one finger drags and false while two pinch; it picks the branch of the move step
	 * in onTouch.
	 */
	private boolean mIsSinglePoint;
	/**
	 * Pointer positions from the last handled event. Each move step measures from them and then
	 * overwrites them.
	 */
	private float mStartX0;
	private float mStartY0;
	private float mStartX1;
	private float mStartY1;
	/**
	 * Displayed size of the bitmap at the current scale. setMatrixValueScale sets it and the
	 * translation clamps read it.
	 */
	private float mResultBitmapWidth;
	private float mResultBitmapHeight;

	public ClipRectSurfaceView(Context context) {
		super(context);
		init();
	}

	public ClipRectSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mPaint = new Paint();
		// Sizes come from the display, not from the view's own bounds, so all drawing assumes the
		// view spans the screen.
		mScreenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
		mScreenHeight = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().heightPixels;
		mScreenWidthRatio = mScreenWidth / NORMAL_SCREEN_WIDTH;
		mScreenHeightRatio = mScreenHeight / NORMAL_SCREEN_HEIGHT;
		mCurrentTitleHeight = TITLT_HEIGHT * mScreenHeightRatio;
		mMatrix = new Matrix();
		mMatrixFloat = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		mMatrixTurnFloat = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		setOnTouchListener(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The first frame is drawn as soon as the surface exists; later frames come from touch
		// events.
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Fits the shorter side of the bitmap to the screen width and centers the image in the square.
	 * For example, 1000 x 2000 on a 720-wide screen gives scale 0.72, a 720 x 1440 image and
	 * translation (0, -360), so the middle 720 rows show. The scale and translation act on top of
	 * the existing matrix, which is not reset here.
	 */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = Bitmap.createBitmap(bitmap);
		float mScaleRatio;
		if (bitmap.getWidth() < bitmap.getHeight()) {
			mScaleRatio = (float) mScreenWidth / (float) bitmap.getWidth();
		} else {
			mScaleRatio = (float) mScreenWidth / (float) bitmap.getHeight();
		}
		setMatrixValueScale(mScaleRatio, 0, 0);
		// Both offsets subtract from mScreenWidth because the window is a square of that side.
		// This call runs after the scale so the clamp sees the new displayed size.
		setMatrixValueTranslate((mScreenWidth - bitmap.getWidth() * mScaleRatio) / 2,
				(mScreenWidth - bitmap.getHeight() * mScaleRatio) / 2, true);
		Logger.e("dou_guo", mBitmap.getWidth() + "   " + mBitmap.getHeight());
	}

	/**
	 * Maps the crop square back into source pixels by inverting scale and translation. With scale
	 * 0.72 and translation (0, -360), left is 0, top is 500 and the side is 720 / 0.72 = 1000,
	 * giving a 1000 x 1000 cut. mMatrixTurnFloat is not read here.
	 */
	public Bitmap getBitmap() {
		int left = (int) (-mMatrixFloat[2] / mMatrixFloat[0]);
		int top = (int) (-mMatrixFloat[5] / mMatrixFloat[4]);
		int length = (int) (mScreenWidth / mMatrixFloat[0]);
		Bitmap bitmap = Bitmap.createBitmap(mBitmap, left, top, length, length, new Matrix(), true);
		return bitmap;
	}

	private void draw() {
		// lockCanvas returns null when the surface is not valid, so this must run between
		// surfaceCreated and surfaceDestroyed.
		mCanvas = mSurfaceHolder.lockCanvas();
		mPaint.setAntiAlias(true);
		mCanvas.drawColor(Color.WHITE);
		// the bitmap is drawn below the title bar
		mMatrixFloat[5] = mMatrixFloat[5] + mCurrentTitleHeight;
		// The product is computed without being stored and the offset is taken off right after.
		// That way the stored matrix keeps square-relative values for the clamps and getBitmap.
		float[] mDrawBitmapMatrix = matrixMultiplication(mMatrixTurnFloat, false);
		mMatrixFloat[5] = mMatrixFloat[5] - mCurrentTitleHeight;
		mMatrix.setValues(mDrawBitmapMatrix);
		mCanvas.drawBitmap(mBitmap, mMatrix, mPaint);
		Logger.e("dou_guo", "-------->" + mMatrixFloat[2] + "   " + mMatrixFloat[5] + "   " + mBitmap.getWidth()
				+ "   " + mBitmap.getWidth());
		// Masks cover the title band and everything below the square; the square itself stays
		// uncovered and gets a 2-pixel white outline.
		mPaint.setColor(App.app.getResources().getColor(R.color.mask_black_upload_diary_clip_rect));
		mPaint.setStyle(Paint.Style.FILL);
		mCanvas.drawRect(0, 0, mScreenWidth, mCurrentTitleHeight, mPaint);
		mCanvas.drawRect(0, mCurrentTitleHeight + mScreenWidth, mScreenWidth, mScreenHeight, mPaint);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mCanvas.drawRect(0, mCurrentTitleHeight, mScreenWidth, mCurrentTitleHeight + mScreenWidth, mPaint);

		mSurfaceHolder.unlockCanvasAndPost(mCanvas);
	}

	/**
	 * Adds the offset, then, with isLimit, keeps the image covering the square: each translation
	 * stays within [mScreenWidth - displayed size, 0]. With a 720 x 1440 image on a 720 screen, x
	 * is pinned to 0 and y ranges from -720 to 0.
	 */
	private void setMatrixValueTranslate(float translateX, float translateY, boolean isLimit) {
		mMatrixFloat[2] = mMatrixFloat[2] + translateX;
		mMatrixFloat[5] = mMatrixFloat[5] + translateY;
		if (isLimit) {
			if (mMatrixFloat[2] > 0) {
				mMatrixFloat[2] = 0;
			}
			if (mMatrixFloat[5] > 0) {
				mMatrixFloat[5] = 0;
			}
			if (mMatrixFloat[2] < mScreenWidth - mResultBitmapWidth) {
				mMatrixFloat[2] = mScreenWidth - mResultBitmapWidth;
			}
			if (mMatrixFloat[5] < mScreenWidth - mResultBitmapHeight) {
				mMatrixFloat[5] = mScreenWidth - mResultBitmapHeight;
			}
		}
	}

	/**
	 * Multiplies a uniform scale onto the current matrix. If the result would leave either side
	 * under the square width, the ratio is replaced by one that makes the shorter side exactly
	 * fill it. For example, scale 0.72 on 1000 x 2000 with a pinch ratio of 0.9 gives 648 < 720,
	 * so the ratio becomes 720 / 1000 / 0.72 = 1. Because the scale is multiplied on the right,
	 * the translation is unchanged and the image grows from its current top-left corner.
	 */
	private void setMatrixValueScale(float scaleRatio, float pivotX, float pivotY) {
		if (mBitmap.getWidth() * mMatrixFloat[0] * scaleRatio < mScreenWidth
				|| mBitmap.getHeight() * mMatrixFloat[4] * scaleRatio < mScreenWidth) {
			if (mBitmap.getWidth() < mBitmap.getHeight()) {
				scaleRatio = (float) mScreenWidth / (float) mBitmap.getWidth() / mMatrixFloat[0];
			} else {
				scaleRatio = (float) mScreenWidth / (float) mBitmap.getHeight() / mMatrixFloat[0];
			}
		}
		matrixMultiplication(new float[] { scaleRatio, 0, 0, 0, scaleRatio, 0, 0, 0, 1 }, true);
		mResultBitmapWidth = mMatrixFloat[0] * mBitmap.getWidth();
		mResultBitmapHeight = mMatrixFloat[4] * mBitmap.getHeight();
		// Only the lower bound needs rechecking, because a smaller image can leave its right or
		// bottom edge inside the square.
		if (mMatrixFloat[2] < mScreenWidth - mResultBitmapWidth) {
			mMatrixFloat[2] = mScreenWidth - mResultBitmapWidth;
		}
		if (mMatrixFloat[5] < mScreenWidth - mResultBitmapHeight) {
			mMatrixFloat[5] = mScreenWidth - mResultBitmapHeight;
		}
	}

	/**
	 * Fills the top two rows of mMatrixTurnFloat with a rotation by angle degrees about (pivotX,
	 * pivotY); the bottom row keeps its identity values. At 90 degrees the rows are [0, -1, pivotX
	 * + pivotY] and [1, 0, pivotY - pivotX].
	 */
	private void setMatrixValueRotatw(float angle, float pivotX, float pivotY) {
		float s = (float) Math.sin(angle * Math.PI / 180);
		float c = (float) Math.cos(angle * Math.PI / 180);
		mMatrixTurnFloat[0] = c;
		mMatrixTurnFloat[1] = -s;
		mMatrixTurnFloat[2] = -pivotX * c + pivotY * s + pivotX;
		mMatrixTurnFloat[3] = s;
		mMatrixTurnFloat[4] = c;
		mMatrixTurnFloat[5] = -pivotX * s - pivotY * c + pivotY;
	}

	/**
	 * Returns mMatrixFloat times target, both 3x3 row-major, so the target acts on a point first.
	 * Entry i*3+j is the dot product of row i and column j. With isSetMatrix the result replaces
	 * mMatrixFloat.
	 */
	private float[] matrixMultiplication(float[] targetMatrixFloat, boolean isSetMatrix) {
		float[] mResultMatrixFloat = new float[] {
				mMatrixFloat[0] * targetMatrixFloat[0] + mMatrixFloat[1] * targetMatrixFloat[3] + mMatrixFloat[2]
						* targetMatrixFloat[6],
				mMatrixFloat[0] * targetMatrixFloat[1] + mMatrixFloat[1] * targetMatrixFloat[4] + mMatrixFloat[2]
						* targetMatrixFloat[7],
				mMatrixFloat[0] * targetMatrixFloat[2] + mMatrixFloat[1] * targetMatrixFloat[5] + mMatrixFloat[2]
						* targetMatrixFloat[8],
				mMatrixFloat[3] * targetMatrixFloat[0] + mMatrixFloat[4] * targetMatrixFloat[3] + mMatrixFloat[5]
						* targetMatrixFloat[6],
				mMatrixFloat[3] * targetMatrixFloat[1] + mMatrixFloat[4] * targetMatrixFloat[4] + mMatrixFloat[5]
						* targetMatrixFloat[7],
				mMatrixFloat[3] * targetMatrixFloat[2] + mMatrixFloat[4] * targetMatrixFloat[5] + mMatrixFloat[5]
						* targetMatrixFloat[8],
				mMatrixFloat[6] * targetMatrixFloat[0] + mMatrixFloat[7] * targetMatrixFloat[3] + mMatrixFloat[8]
						* targetMatrixFloat[6],
				mMatrixFloat[6] * targetMatrixFloat[1] + mMatrixFloat[7] * targetMatrixFloat[4] + mMatrixFloat[8]
						* targetMatrixFloat[7],
				mMatrixFloat[6] * targetMatrixFloat[2] + mMatrixFloat[7] * targetMatrixFloat[5] + mMatrixFloat[8]
						* targetMatrixFloat[8], };
		if (isSetMatrix) {
			mMatrixFloat = mResultMatrixFloat;
		}
		StringBuffer sBuffer = new StringBuffer();
		for (float F : mResultMatrixFloat) {
			sBuffer.append(F).append("  ");
		}
		Logger.e("dou_guo", sBuffer.toString());
		return mResultMatrixFloat;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true keeps the gesture coming to this view. The only false return is a
		// pointer-down that doesn't make exactly two fingers.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			Logger.e("dou_guo", "ACTION_DOWN");
			mIsSinglePoint = true;
			mStartX0 = event.getX();
			mStartY0 = event.getY();
			draw();
			return true;
		case MotionEvent.ACTION_UP:
			Logger.e("dou_guo", "ACTION_UP");
			draw();
			return true;
		case MotionEvent.ACTION_MOVE:
			break;
		// With two fingers down, both start points are recorded. The step below then runs with
		// zero change, a scale of 1.
		case MotionEvent.ACTION_POINTER_DOWN:
			Logger.e("dou_guo", "ACTION_POINTER_DOWN");
			mIsSinglePoint = false;
			if (event.getPointerCount() == 2) {
				mStartX0 = event.getX(0);
				mStartY0 = event.getY(0);
				mStartX1 = event.getX(1);
				mStartY1 = event.getY(1);
				Logger.e("dou_guo", "ACTION_POINTER_UP");
				break;
			}
			return false;
		case MotionEvent.ACTION_POINTER_UP:
			Logger.e("dou_guo", "ACTION_POINTER_UP");
			// The pointer count still includes the lifting finger, so 2 means one finger remains.
			// Dragging restarts from that finger's position, so the image doesn't jump by the
			// distance to the lifted one.
			if (event.getPointerCount() == 2) {
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				mIsSinglePoint = true;
				mStartX0 = event.getX(remaining);
				mStartY0 = event.getY(remaining);
				draw();
				return true;
			}
			// With three or more fingers, the step below carries on as a pinch on pointers 0 and
			// 1.
			break;
		default:
			draw();
			return true;
		}
		// move, pointer down and pointer up (unless one finger remains) continue with the drag / zoom step
		Logger.e("dou_guo", "ACTION_MOVE");
		if (mIsSinglePoint) {
			// Moves the image by the finger's travel since the last event, clamped so the square
			// stays covered.
			float translateX = event.getX() - mStartX0;
			float translateY = event.getY() - mStartY0;
			setMatrixValueTranslate(translateX, translateY, true);
			mStartX0 = event.getX();
			mStartY0 = event.getY();
		} else {
			try {
				// Relative change in the distance between the two fingers since the last event:
				// starting 200 apart and now 250 gives 0.25, a scale of 1.25.
				double jieshutie = (float) (Math.sqrt((event.getX(0) - event.getX(1))
						* (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1))
						* (event.getY(0) - event.getY(1))) - Math.sqrt((mStartX0 - mStartX1) * (mStartX0 - mStartX1)
						+ (mStartY0 - mStartY1) * (mStartY0 - mStartY1)))
						/ Math.sqrt((mStartX0 - mStartX1) * (mStartX0 - mStartX1) + (mStartY0 - mStartY1)
								* (mStartY0 - mStartY1));
				float actualScaleRaio = (float) (1.0 + jieshutie);
				setMatrixValueScale(actualScaleRaio, Math.abs(mStartX0 - mStartX1),
						Math.abs(mStartY0 - mStartY1));
				mStartX0 = event.getX(0);
				mStartY0 = event.getY(0);
				mStartX1 = event.getX(1);
				mStartY1 = event.getY(1);
			} catch (Exception e) {
				return true;
			}
		}
		draw();
		return true;
	}

}
