/*
 * Draws the ImageView content cropped to a circle. Each onDraw paints a circle into a new
 * offscreen bitmap the size of the view, then draws the image into a layer that uses SRC_IN, so
 * only pixels inside the circle are kept. The result is copied to the real canvas. The overridden
 * getters and setters only call the superclass.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.cyveren.lib.view.RecyclingImageView;

public class RoundedImageView extends RecyclingImageView {
	private boolean hasConvertRound;

	public RoundedImageView(final Context context) {
		super(context);
	}

	public RoundedImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Drawable getDrawable() {
		Drawable drawable = super.getDrawable();

		return drawable;
	}

	@Override
	public void setImageBitmap(final Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageResource(final int resId) {
		super.setImageResource(resId);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		// This is the bitmap we will draw to
		final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		final Canvas bufferCanvas = new Canvas(output);
		final Paint paint = new Paint();
		paint.setColor(Color.RED);
		final RectF rect = new RectF(0, 0, w, h);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// The radius comes from the width alone: a 100-px-wide view gets a radius of 49.5 centred
		// at (50, h/2), so a view taller than it is wide is cut to a circle of its width.
		bufferCanvas.drawCircle(w / 2, h / 2, w / 2 - 0.5f, paint);

		// SRC_IN keeps the image only where the circle already has pixels; the layer must be saved
		// after the circle is drawn and restored before the copy, or the mask is not applied.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		bufferCanvas.saveLayer(rect, paint, Canvas.ALL_SAVE_FLAG);
		super.onDraw(bufferCanvas);
		bufferCanvas.restore();
		canvas.drawBitmap(output, 0, 0, new Paint());
	}
}
