/*
 * Shows one diary's upload status in an inflated layout; onFinishInflate looks up the child views,
 * so setDiary must only be called after inflation. setDiary picks the status text and buttons from
 * upload_state, loads a thumbnail of the first image, and hands upload_progress to a Timer that
 * climbs the bar in steps through the handler. The resend button re-queues unsent images and the
 * diary on a background thread, and the cancel button broadcasts a refresh action carrying the
 * diary. Detaching from the window stops the timer.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.upload.model.UploadDiaryImageTask;
import com.cyveren.yummydiary.upload.model.UploadDiaryTask;
import com.cyveren.yummydiary.upload.model.UploadQueue;

import java.util.Timer;
import java.util.TimerTask;

public class UploadProgressBar extends LinearLayout {

	/**
	 * Amount added to currentProgress per 100 ms tick, so climbing from 0 to 100 takes 20 ticks,
	 * about two seconds.
	 */
	private static final int	PROGRESS_STEP	= 5;

	private Context				context;
	private ImageView			imageView;
	private ProgressBar			progressbar;
	private TextView			uploadState;
	private View				root;
	private TextView			resend;
	private Timer				timer;
	private Diaries.Diary		diary;
	private TextView			cancel;
	private int					targetProgress;
	/**
	 * Bar value shown so far; only the timer task changes it and only upward, so a lower target
	 * leaves the bar where it is.
	 */
	private int					currentProgress;

	public UploadProgressBar(Context context) {
		super(context);
	}

	private Handler	handler	= new Handler();

	public UploadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		context = getContext();
		initUI();
	}

	private void initUI() {
		progressbar = (ProgressBar) findViewById(R.id.v_upload_progressbar_progressbar);
		root = findViewById(R.id.v_upload_progressbar_root);
		uploadState = (TextView) findViewById(R.id.v_upload_progressbar_status);
		resend = (TextView) findViewById(R.id.v_upload_progressbar_resend);
		cancel = (TextView) findViewById(R.id.v_upload_progressbar_cancel);
		imageView = (ImageView) findViewById(R.id.v_upload_progressbar_image);
		resend.setOnClickListener(new UploadClickListener());
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("diary_detail", diary);
				intent.setAction("com.cyveren.yummydiary.Intent.ACTION_REFRESH_UPLOAD_STATE");
				context.sendBroadcast(intent);
				// 点了取消就存到草稿箱
				Toast.makeText(context, "已保存到草稿箱", Toast.LENGTH_LONG).show();
			}
		});
	}

	public void setDiary(Diaries.Diary diary) {
		this.diary = diary;
		// When the flag is off the diary is still kept for the resend and cancel buttons, but
		// nothing on screen changes.
		if (diary.showInProgressWidget) {
			updateUploadState();
			setImageView();
			setProgress(diary.upload_progress);
		}
	}

	private void setImageView() {
		String imgPath = null;
		if (diary.images.size() > 0) {
			imgPath = diary.images.get(0).getLocalImageUrl();
		}
		// Falls back to the default drawable when there are no images, the first image has no
		// local path, or decoding it at 80 by 80 returns null.
		if (!Tools.isEmptyString(imgPath)) {
			Bitmap b = Common.transImage(context, imgPath, 80, 80);
			if (b != null) {
				imageView.setImageBitmap(b);
			} else {
				imageView.setImageResource(R.drawable.image_default_color);
			}
		} else {
			imageView.setImageResource(R.drawable.image_default_color);
		}
	}

	private void setProgress(int progress) {
		targetProgress = progress;
		// Only the first call, or the first after a detach, starts a timer; later calls just move
		// targetProgress, which the running task reads on its next tick.
		if (timer == null) {
			timer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					// The check comes before the step, so the bar can pass the target by up to 4:
					// with a target of 42 it goes 35, 40, 45 and then stops.
					if (currentProgress < targetProgress) {
						Logger.e("progress", "currentProgress: " + currentProgress);
						currentProgress += PROGRESS_STEP;
						handler.post(new Runnable() {

							@Override
							public void run() {
								progressbar.setProgress(currentProgress);
							}
						});
					}
				}
			};
			timer.schedule(task, 100, 100);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			// Nulling the field lets a later setProgress start a fresh timer; currentProgress is
			// kept, so the bar resumes from where it stopped.
			timer.cancel();
			timer = null;
		}
	}

	public interface ResendListener extends RequestListener {
	}

	public interface CancelListener {
		void onClick(View v);
	}

	private interface RequestListener {
		public void onSuccess();

		public void onFailed();
	}

	/**
	 * States other than 1, 2 and 3 only make root visible and keep whatever text and buttons an
	 * earlier call set.
	 */
	private void updateUploadState() {
		root.setVisibility(VISIBLE);
		if (diary.upload_state == 3) {
			progressbar.setVisibility(GONE);
			resend.setVisibility(VISIBLE);
			cancel.setVisibility(VISIBLE);
			uploadState.setText("上传失败");
		} else if (diary.upload_state == 1) {
			progressbar.setVisibility(VISIBLE);
			resend.setVisibility(GONE);
			cancel.setVisibility(GONE);
			uploadState.setText("正在上传");
		} else if (diary.upload_state == 2) {
			progressbar.setVisibility(GONE);
			resend.setVisibility(GONE);
			cancel.setVisibility(GONE);
			uploadState.setText("上传成功");
		}
	}

	private class UploadClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Logger.e("WGW", "UploadClickListener onClick true");
			upload(true);
		}

	}

	private void upload(final boolean uploadDiary) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < diary.images.size(); i++) {
					// An empty dish_image_url marks an image with no server copy yet; images that
					// have one are skipped.
					if (Tools.isEmptyString(diary.images.get(i).dish_image_url)) { // 如果图片上传失败了
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Logger.w(e);
						}
						// With no local path, the source path is copied into local_image_url and
						// one task is queued; otherwise the local and source files each get a
						// task, two for that image.
						if (Tools.isEmptyString(diary.images.get(i).local_image_url)) { // 没有本地图时用原图
							diary.images.get(i).local_image_url = diary.images.get(i).local_src_image_url;
							UploadQueue.upload(new UploadDiaryImageTask(context, diary.local_id, diary.images.get(i).local_image_url));

						} else {
							UploadQueue.upload(new UploadDiaryImageTask(context, diary.local_id, diary.images.get(i).local_image_url));
							UploadQueue.upload(new UploadDiaryImageTask(context, diary.local_id, diary.images.get(i).local_src_image_url));
						}
					}
				}
				if (uploadDiary) {
					UploadQueue.upload(new UploadDiaryTask(context, diary.local_id));
				}
			}
		}).start();
	}
}
