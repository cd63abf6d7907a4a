/*
 * A ViewPager whose adapter builds each guide page in code as a cropped ImageView of one drawable.
 * It adds that view to the container when the page is created and removes it when the page is
 * destroyed, so the pager holds only the pages near the current one. The tap hook goes on the last
 * page only, and it reads the public onClickListener at tap time, so the listener may be assigned
 * after construction.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyveren.yummydiary.R;

/**
 * The first-launch guide: its pictures page by page. A tap on the last one calls
 * onClickListener.
 */
public class GuideImageView extends ViewPager {
	private final int[] guides = new int[] { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };
	public View.OnClickListener onClickListener;

	public GuideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return guides.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is the view itself, since instantiateItem returns it.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(guides[position]);
				if (position == guides.length - 1) {
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (onClickListener != null) {
								onClickListener.onClick(v);
							}
						}
					});
				}
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
