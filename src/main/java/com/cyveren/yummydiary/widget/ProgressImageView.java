/*
 * Holds a DishTagImageView and a progress bar and fills the bar while an image downloads through
 * DiaryImageViewHolder. The download callbacks are posted to a Handler made when the view is
 * built, so their view changes run on that thread's looper. The bar is shown until onFinished
 * swaps it for the image, and free resets that state. setImageSize and onMeasure keep room for the
 * image at its aspect ratio before it arrives. The child views are looked up in onFinishInflate,
 * so the view must be inflated from a layout that has those ids.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.yummydiary.R;

public class ProgressImageView extends RelativeLayout {
	private View progressContainer;
	private View progressBack;
	private LinearLayout progressedPast;
	public DishTagImageView imageView;
	private String url;

	public ProgressImageView(Context context) {
		super(context);
		init();
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		progressContainer = findViewById(R.id.progress_container);
		progressBack = findViewById(R.id.progress_back);
		// progressBack gives the full bar width, and progressedPast is widened over it to show the
		// filled part.
		progressedPast = (LinearLayout) findViewById(R.id.progress_past);
		imageView = (DishTagImageView) findViewById(R.id.image);
	}

	private Handler handler = new Handler();

	public void requestImage(DiaryImageViewHolder imageViewHolder, String url,
			int width, boolean download) {
		// The old image is cleared only when a different URL is requested; asking again for the
		// same URL keeps what is shown.
		if (this.url != null && !this.url.equals(url)) {
			free();
		}

		this.url = url;
		imageViewHolder.request(imageView, R.drawable.a, url,
				width, false, new ImageViewHolder.ImageDownloadListener() {

					@Override
					public void onProgress(final int progress) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								final int backW = progressBack.getWidth();
								// Multiplying before dividing keeps integer precision: progress 40
								// on a 500-px bar gives 40 * 500 / 100 = 200 px.
								final int pastW = progress * backW / 100;
								// Calling layout directly sets the width at once; it lasts only
								// until the parent next lays out its children.
								progressedPast.layout(progressedPast.getLeft(),
										progressedPast.getTop(),
										progressedPast.getLeft() + pastW,
										progressedPast.getBottom());
							}
						});
					}

					@Override
					public void onFinished() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (requestImageListener != null) {
									requestImageListener.onFinish();
								}

								// Reports finish to the listener first, then hides the bar and
								// shows the image.
								progressContainer.setVisibility(View.INVISIBLE);
								imageView.setVisibility(View.VISIBLE);
							}
						});

					}

					@Override
					public void onException() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// On failure the bar is hidden and the image cleared, but the
								// image view's visibility is left as it was.
								progressContainer.setVisibility(View.INVISIBLE);
								imageView.setImageDrawable(null);
							}
						});

					}
				});

	}

	public void free() {
		progressContainer.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageDrawable(null);
	}

	private ProgressRequestImageListener requestImageListener;

	public interface ProgressRequestImageListener {
		public void onFinish();
	}

	public boolean isRecycled() {
		return false;
	}

	private int w, h;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.w = w;
		this.h = h;
	}

	private int imageWidth, imageHeight;

	/**
	 * The picture's own size; until the picture arrives the view takes its aspect ratio at the
	 * width it is given.
	 */
	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only a height that is not EXACTLY is replaced: an 800x600 image at 400 px width gives a
		// height of 600 * 400 / 800 = 300.
		if (imageWidth > 0 && imageHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(imageHeight * width / imageWidth, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setRequestImageListener(
			ProgressRequestImageListener requestImageListener) {
		this.requestImageListener = requestImageListener;
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
