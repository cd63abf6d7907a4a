package com.cyveren.yummydiary.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows an image through a filter. requestRender computes the filtered picture from the image
 * and the filter; getImage returns it.
 */
public class GPUImageView extends ImageView {
	private Bitmap image;
	private Bitmap rendered;
	private GPUImageFilter filter = new GPUImageFilter();

	public GPUImageView(Context context) {
		super(context);
	}

	public GPUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		image = bitmap;
		requestRender();
	}

	public void setFilter(GPUImageFilter filter) {
		this.filter = filter;
	}

	public void requestRender() {
		if (image == null) {
			return;
		}
		rendered = filter.apply(image);
		setImageBitmap(rendered);
	}

	/**
	 * The filtered picture, or null before an image is set.
	 */
	public BitmapDrawable getImage() {
		return rendered == null ? null : new BitmapDrawable(getResources(), rendered);
	}
}
