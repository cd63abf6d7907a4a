package com.cyveren.yummydiary.gpuimage;

import android.graphics.Bitmap;

/**
 * An image filter computed on the bitmap's ARGB pixels. This base filter leaves the colours as
 * they are; subclasses change them in filterPixels.
 */
public class GPUImageFilter {

	/**
	 * A new ARGB_8888 bitmap holding the filtered source; the source is left as it is.
	 */
	public Bitmap apply(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		filterPixels(pixels);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Changes the ARGB pixels in place; alpha stays.
	 */
	protected void filterPixels(int[] pixels) {
	}

	protected static int clamp(float value) {
		return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
	}
}
