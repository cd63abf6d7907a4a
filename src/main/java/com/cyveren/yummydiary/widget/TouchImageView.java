/*
 * An ImageView that is panned with one finger and zoomed with two by editing one shared Matrix,
 * and that can crop its on-screen rendering to a fixed size. initImage must run after
 * setImageBitmap, since it reads the stored bitmap to fit and center it; later drag, zoom and
 * rotate calls post further transforms onto the same matrix. centerX and centerY start at the
 * screen center and follow every drag, so zoom and rotation pivot on the moved image.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final float DEFAULT_SCALE = 1.0f; 
	static final float STEP = 0.01f;

	public final static int BIGGER = 3;
	public final static int SMALLER = 4;
	
	private int mode = NONE;

	private Matrix matrix = new Matrix();

	private int xPosition;
	private int yPosition;

	/**
	 * Finger spacing at the last applied zoom step, compared with the current spacing to choose
	 * enlarge or shrink.
	 */
	private float beforeLenght;
	private float afterLenght;
	private float dx;
	private float dy;
	private int centerX;
	private int centerY;
	private float scaleDegreeX = DEFAULT_SCALE; // 水平缩放比率
	private float scaleDegreeY = DEFAULT_SCALE; // 垂直缩放比率
	
	private Bitmap source;

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Picks the larger of the two fit ratios so the image covers the whole distW by distH box: a
	 * 200x100 bitmap in a 100x100 box gives 100*200 > 100*100, so the scale is 100/100 = 1.0 and
	 * the width overflows to 200. The result is then centered on the screen with offsets rounded
	 * to whole pixels.
	 */
	public void initImage(int screenW,int screenHeight,int distW,int distH) {
		if (getDrawable() != null &&source != null) {
			centerX = screenW / 2;
			centerY = screenHeight / 2;

			float scaleDegree;

			final float dwidth = source.getWidth();
			final float dheight = source.getHeight();
			
			if (distH*dwidth > distW*dheight) {
					scaleDegree = distH / dheight;
			} else {
					scaleDegree = distW / dwidth;
			}
			
			float dx = (screenW - dwidth * scaleDegree) * 0.5f;
			float dy = (screenHeight - dheight * scaleDegree) * 0.5f;
			
			matrix.postScale(scaleDegree, scaleDegree);
			matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
			setImageMatrix(matrix);
		}
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		source = bm;
	}
	public Bitmap getImage(int distW, int distH) {
		System.gc();
		
		Bitmap cut,ret;
		ret = null;
		this.buildDrawingCache();
		cut = this.getDrawingCache(); // 从绘图缓存中截取，不改变原视图
		if(cut != null){
		
		// Crops a vertically centered band starting at the left edge: with a view height of 800
		// and distH of 400, rows 200 to 599 are taken.
		int cutY = (this.getHeight() - distH)/2;
		int cutX = 0;
		ret = Bitmap.createBitmap(cut, cutX, cutY, distW, distH, null,
				false);
		}
		return ret;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits so second-finger down and up events match their
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		//触摸屏幕时刻	
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			xPosition = (int) event.getX();
			yPosition = (int) event.getY();
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// Two fingers within 10 pixels of each other leave the view in drag mode.
			if (spacing(event) > 10f) {
				mode = ZOOM;
				beforeLenght = spacing(event);
			}
			break;

		//手指离开屏幕时刻
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting any finger ends both drag and zoom; moving the remaining finger does nothing
		// until a fresh down event.
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float x = event.getX();
				float y = event.getY();
				float dx = x - xPosition;
				float dy = y - yPosition;

				// Moves of 2 pixels or less are ignored and the anchor is kept, so slow motion
				// accumulates until it passes the threshold.
				if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
					setPosition(dx, dy);
					xPosition = (int) x;
					yPosition = (int) y;
				}
			} else if (mode == ZOOM && spacing(event) > 10f) {
				afterLenght = spacing(event);
				float gapLenght = afterLenght - beforeLenght;
				
				
				// Spacing must change by more than 5 pixels for a step; each step then rebases
				// beforeLenght so the next step is measured from here.
				if (gapLenght != 0 && Math.abs(gapLenght) > 5f) {
					
					if(gapLenght > 0)
						setScale(BIGGER);
					else
						setScale(SMALLER);
					
					beforeLenght = afterLenght;
				}
			}
	    break;
		}
		return true;
	}

	public void rotate() {
		matrix.postRotate(90, centerX, centerY);
		setImageMatrix(matrix);
	}

	/**
	 * The ratio resets to 1.0 when the direction flips, then moves by STEP, and postScale
	 * multiplies the existing matrix by it. Three BIGGER steps multiply the size by 1.01, 1.02 and
	 * 1.03 in turn, and a SMALLER step after them applies 0.99.
	 */
	public void setScale(int flag) {
		if (flag == BIGGER) {
			
			/* 缩放比率不小于初始值 */
			if (scaleDegreeX < DEFAULT_SCALE)
				scaleDegreeX = DEFAULT_SCALE;
			if (scaleDegreeY < DEFAULT_SCALE)
				scaleDegreeY = DEFAULT_SCALE;

			/* 变大处理 */
			scaleDegreeX += STEP;
			scaleDegreeY += STEP;

		} else if (flag == SMALLER) {
			
			/* 缩放比率不大于初始值 */
			if (scaleDegreeX > DEFAULT_SCALE)
				scaleDegreeX = DEFAULT_SCALE;
			if (scaleDegreeY > DEFAULT_SCALE)
				scaleDegreeY = DEFAULT_SCALE;

			/* 变小处理 */
			scaleDegreeX -= STEP;
			scaleDegreeY -= STEP;

		}

		matrix.postScale(scaleDegreeX, scaleDegreeY, centerX, centerY);
		setImageMatrix(matrix);
	}

	/**
	 * Adding the float offset to the int center drops the fraction on each call.
	 */
	public void setPosition(float x, float y) {
		dx = x;
		dy = y;

		centerX += dx;
		centerY += dy;

		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
