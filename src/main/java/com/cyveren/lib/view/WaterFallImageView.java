/*
 * Image view whose height follows the image's aspect ratio at the width its parent allows. Once it
 * has measured for the current image size it ignores layout requests, so swapping drawables does
 * not trigger a new layout.
 */
package com.cyveren.lib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class WaterFallImageView extends RecyclingImageView {

	private int imageWidth = 0;
	private int imageHeight = 0;

	private boolean measured = false;

	public WaterFallImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Call this before measuring. A layout is requested only when the size changes.
	 */
	public void setImageSize(int width, int height) {
		boolean changed = width != imageWidth || height != imageHeight;
		imageHeight = height;
		imageWidth = width;
		if (changed) {
			// Cleared before requestLayout, or the override below would swallow the request.
			measured = false;
			requestLayout();
		}
	}

	@Override
	public void requestLayout() {
		if (!measured) {
			super.requestLayout();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no size known it falls back to normal measuring and leaves measured false.
		if (imageWidth == 0 || imageHeight == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
			// Multiplying before dividing keeps integer precision: a 400x300 image at 200 px wide
			// gets a height of 300 * 200 / 400 = 150.
			int mH = imageHeight * wSize / imageWidth;
			int measuredWidth = wSize;
			int measuredHeight = mH;
			setMeasuredDimension(measuredWidth, measuredHeight);
			measured = true;
		}

	}
}
