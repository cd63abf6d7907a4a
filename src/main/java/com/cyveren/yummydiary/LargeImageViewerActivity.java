/*
 * Shows a diary entry's images full screen in a swipeable pager, starting at the page index passed
 * in the intent. One page view is inflated for each image up front, and the adapter hands those
 * same views to the pager by index, loading the image when a page is created and clearing it when
 * the page is destroyed. The save button copies the cached file of the current page's image into
 * the device gallery on a background thread, with progress shown until the UI thread dismisses it.
 * A row of dots marks the current page, but only when there is more than one image.
 */
package com.cyveren.yummydiary;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class LargeImageViewerActivity extends BaseActivity {

	/**
	 * One inflated page per image, kept for the whole activity and indexed the same as
	 * diary.images.
	 */
	private List<View> imageViews = new ArrayList<View>();
	private PagerAdapter adapter;
	private ViewPager viewPager;
	/**
	 * Dot views in page order; stays empty for a single image, so the page listener's loop does
	 * nothing.
	 */
	private ArrayList<View> pointViews = new ArrayList<View>();
	private Diaries.Diary diary;
	private int currentIndex = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must run before setContentView, which Android enforces by throwing if a window feature
		// is requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		diary = (Diaries.Diary) getIntent().getExtras().getSerializable(
				"diary_detail");
		currentIndex = getIntent().getExtras().getInt("position");
		setContentView(R.layout.a_large_image_viewer);
		for (int i = 0; i < diary.images.size(); i++) {
			View imageView = View.inflate(getApplicationContext(),
					R.layout.v_diary_large_single_image_viewer, null);
			imageViews.add(imageView);
			// Tapping the image itself closes the viewer.
			imageView.findViewById(R.id.diary_dish_image).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					});
			// The per-page save button is hidden because the activity-level button found below
			// saves whichever page is current.
			imageView.findViewById(R.id.menu_btn_save).setVisibility(View.GONE);
		}
		viewPager = (ViewPager) findViewById(R.id.large_image_view_pager);
		adapter = new PagerAdapter() {
			@Override
			public Object instantiateItem(View arg0, int arg1) {
				// The stored view itself is the page key, which is why isViewFromObject compares
				// by identity.
				final View view = imageViews.get(arg1);
				ImageView imageview = (ImageView) view
						.findViewById(R.id.diary_dish_image);
				imageViewHolder.request(imageview, R.drawable.translucent_background,
						diary.images.get(arg1).dish_image_url);
				viewPager.addView(view);
				return view;
			}

			@Override
			public void destroyItem(View arg0, int arg1, Object arg2) {
				// Only the drawable is dropped, to release the bitmap; the view stays in
				// imageViews and is reloaded if the page is created again.
				View view = imageViews.get(arg1);
				((ImageView) view.findViewById(R.id.diary_dish_image))
				.setImageDrawable(null);
				viewPager.removeView(view);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return diary.images.size();
			}
		};
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentIndex);
		
		TextView button = (TextView) findViewById(R.id.menu_btn_save);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = viewPager.getCurrentItem();
				try {
					final String url = diary.images.get(position).dish_image_url;
					// The image is saved from the cache only, so a tap before the image has been
					// cached does nothing.
					if (ImageCacheProtocol.contains(
							getApplicationContext(), url)) {
						Common.showProgress(context, false);
						Thread thread = new Thread() {
							@Override
							public void run() {
								ContentResolver cr = context
										.getContentResolver();
								try {
									// insertImage returns the new entry's URI string, or null when
									// the insert fails; the title is the current time in
									// milliseconds.
									final String saved = MediaStore.Images.Media.insertImage(
											cr,
											ImageCacheProtocol.getCachePath(
													getApplicationContext(),
													url), ""
													+ System.currentTimeMillis(),
											"From cyveren YummyDiary");
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The toast appears only on success, but progress is
											// dismissed in both cases.
											if (saved != null) {
												Toast.makeText(context, "成功保存到相册", Toast.LENGTH_SHORT).show();
											}
											Common.dismissProgress();
										}
									});
								} catch (FileNotFoundException e) {
									Logger.w(e);
									// A missing cache file still dismisses the progress so the
									// dialog is not left showing.
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Common.dismissProgress();
										}
									});
								}
							}
						};
						thread.start();
					}
				} catch (Exception e) {
					Logger.w(e);
				}
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Recolours every dot, e.g. with three images, selecting page 1 turns dot 1 red
				// and dots 0 and 2 gray.
				currentIndex = arg0;
				for (int i = 0; i < pointViews.size(); i++) {
					View view = pointViews.get(i);
					if (i == currentIndex) {
						view.setBackgroundResource(R.drawable.circle_red);
					} else {
						view.setBackgroundResource(R.drawable.circle_gray);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		if (diary.images.size() > 1){
			initNavigation(diary.images.size());
		}
	}

	/**
	 * Builds size dots 7dp square, each after the first with an 8dp left gap; the dot at
	 * currentIndex starts red so it matches the page set from the intent.
	 */
	private void initNavigation(int size) {
		LinearLayout navigationContainer = (LinearLayout) findViewById(R.id.navigation_container);
		navigationContainer.removeAllViews();
		pointViews.clear();

		int width = com.cyveren.lib.util.Common.dp2Px(context, 7.0f);
		int padding = com.cyveren.lib.util.Common.dp2Px(context, 8.0f);
		for (int i = 0; i < size; i++) {
			LinearLayout view = (LinearLayout) View.inflate(
					getApplicationContext(), R.layout.v_navigation_item, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
					width);
			if (i != 0) {
				lp.leftMargin = padding;
			}
			view.setLayoutParams(lp);
			if (i == currentIndex) {
				view.setBackgroundResource(R.drawable.circle_red);
			} else {
				view.setBackgroundResource(R.drawable.circle_gray);
			}
			pointViews.add(view);
			navigationContainer.addView(view);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void free() {
		super.free();
	}
}
