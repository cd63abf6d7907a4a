/*
 * Shows a remote image with a progress bar in front of it until the image has loaded. requestImage
 * hands the download to a DiaryImageViewHolder and relays its progress and completion callbacks
 * through a Handler. The handler resizes the past and future parts of the bar and, when loading
 * finishes, swaps the bar for the image. The child views are found in onFinishInflate, so the view
 * must be inflated from a layout with those ids before requestImage is called.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.lib.view.RecyclingImageView;
import com.cyveren.yummydiary.R;

public class ListProgressImageView extends LinearLayout {

	private View progressContainer;
	private View progressBack;
	private LinearLayout progressedPast;
	private LinearLayout progressFuture;
	public RecyclingImageView imageView;
	private String url;
	private Handler handler = new Handler();
	private static int requestTime = 0;
	private static int setImageTime = 0;

	public ListProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		this.progressContainer = findViewById(R.id.progress_container);
		this.progressBack = findViewById(R.id.progress_back);
		this.progressedPast = (LinearLayout) findViewById(R.id.progress_past);
		this.progressFuture = (LinearLayout) findViewById(R.id.progress_future);
		this.imageView = (RecyclingImageView) findViewById(R.id.image);
	}

	public void requestImage(DiaryImageViewHolder imageViewHolder, final String url) {
		requestTime += 1;
		// Only a different url resets the view to the progress state. Rebinding the same url
		// leaves an already loaded image visible.
		if (this.url == null || !this.url.equals(url)) {
			free();
		}
		this.url = url;

		imageViewHolder.request(this.imageView, R.drawable.translucent_background, url, 150, false, new ImageViewHolder.ImageDownloadListener() {
			@Override
			public void onProgress(final int progress) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int fullWidth = progressBack.getWidth();
						// The integer percent of the backing bar's width. Example: 40% of 300px
						// gives a 120px past part, and the future part starts where the past part
						// ends.
						int pastWidth = (progress * fullWidth / 100);
						progressedPast.layout(progressedPast.getLeft(), progressedPast.getTop(), progressedPast.getLeft() + pastWidth, progressedPast.getBottom());
						progressFuture.layout(progressedPast.getLeft() + pastWidth, progressFuture.getTop(), progressFuture.getRight(), progressFuture.getBottom());
					}
				});
			}

			@Override
			public void onFinished() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setVisibility(View.VISIBLE);
						progressContainer.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onException() {

			}
		});
	}

	public void free() {
		progressContainer.setVisibility(View.VISIBLE);
		this.imageView.setVisibility(View.GONE);
		// Removes progress and finish updates already queued on the handler, so a late update from
		// an earlier request cannot run after the reset.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
