package com.cyveren.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapTools {

	/**
	 * Decodes the file, halving it until it fits maxWidth x maxHeight (a bound <= 0 is no limit);
	 * never enlarges. Null when the file can't be decoded.
	 */
	public static Bitmap getBitmap(String path, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			opts.inSampleSize = getSampleSize(opts.outWidth, opts.outHeight, maxWidth, maxHeight);
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			Logger.w(e);
			return null;
		} catch (Exception e) {
			Logger.w(e);
			return null;
		}
	}

	static int getSampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		while ((maxWidth > 0 && width / sample > maxWidth) || (maxHeight > 0 && height / sample > maxHeight)) {
			sample *= 2;
		}
		return sample;
	}
}
