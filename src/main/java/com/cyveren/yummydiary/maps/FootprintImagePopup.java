/*
 * Turns a set of map footprints into a popup of their photos and links each photo to its diary.
 * show flattens the footprints into one Images entry per image URL, recording the owning footprint
 * and the image's index within it. One entry gets a large square view, while several get a
 * two-column grid of up to four or six thumbnails, plus a "view all" link when more exist. That
 * link hands the same list to AllDiariesInMapActivity through its static field before starting it.
 * Tapping any photo opens DiaryDetailActivity at that image, and hide frees the large image and
 * empties the root view.
 */
package com.cyveren.yummydiary.maps;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.lib.view.PopupView;
import com.cyveren.lib.view.RecyclingImageView;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.DiaryDetailActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.UserFootprintsBean;
import com.cyveren.yummydiary.widget.ProgressImageView;

import java.util.ArrayList;

public class FootprintImagePopup extends PopupView {

	
	/**
	 * Rebuilt on every show call; the "view all" link passes this very list to the activity.
	 */
	private ArrayList<Images> footprintsBeans;
	private ViewGroup rootView;
	/**
	 * Used only for the large single image; each grid thumbnail gets its own holder.
	 */
	private DiaryImageViewHolder imageViewHolder;
	private ProgressImageView largeImageView;
	public FootprintImagePopup(Activity context) {
		super(context);
		imageViewHolder = new DiaryImageViewHolder(context);
	}

	public void show(ArrayList<UserFootprintsBean.UserFootprintBean> footprints) {
		footprintsBeans= new ArrayList<Images>();
		// Entries follow footprint order, then image order: footprints with 2 and 3 images give
		// five entries with indexOfImages 0, 1, 0, 1, 2.
		for(UserFootprintsBean.UserFootprintBean fp : footprints){
			for(int i=0;i<fp.images.size();i++){
				Images image = new Images();
				image.footprintBean = fp;
				image.indexOfImages= i;
				image.url = fp.images.get(i);
				footprintsBeans.add(image);
			}
		}
		// Footprints whose image lists are all empty produce no entries, so nothing is shown.
		if (footprintsBeans == null || footprintsBeans.isEmpty()) {
			return;
		}

		Logger.e("footprintsBeans.size(): " + footprintsBeans.size());
		if (footprintsBeans.size() == 1) {
			showSingle(footprintsBeans.get(0));
		} else {
			showMutiple(footprintsBeans);
		}
		
	}

	private void showMutiple(ArrayList<Images> footprintsBeans) {
		rootView = (ViewGroup) View.inflate(context, R.layout.v_map_popup_mutiple_image, null);
		LinearLayout photoContainer = (LinearLayout) rootView
				.findViewById(R.id.footprints_images_container);
		int MAX_COLUMN_NUM = 2;
		int MAX_SHOW_COUNT;
		int screenWidth = Device.getInstance(context).getDisplayMetrics().widthPixels;
		int margin = (int) context.getResources().getDimensionPixelSize(R.dimen.map_single_image_margin);
		screenWidth -= margin*2;
		rootView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
		int padding = context.getResources().getDimensionPixelSize(R.dimen.footprint_image_padding);
		int imageMargin = context.getResources().getDimensionPixelSize(R.dimen.footprint_image_margin);
		// Each of the two columns loses padding and margin on both sides: with width 1040, padding
		// 4 and margin 6, the result is (1040 - 4*10) / 2 = 500 px.
		int imageWidth = (screenWidth-(MAX_COLUMN_NUM*2)*(padding+imageMargin))/MAX_COLUMN_NUM;
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		imageLayoutParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
	
		// The cap uses the full screen width, not the width reduced by the margins: under 480 px
		// it shows two rows of two, otherwise three rows.
		if (Device.getInstance(context).getDisplayMetrics().widthPixels < 480) {
			MAX_SHOW_COUNT = 4;
		} else {

			MAX_SHOW_COUNT = 6;
		}
		LinearLayout lineLayout = null;
		int size = Math.min(footprintsBeans.size(), MAX_SHOW_COUNT);
		for (int i = 0; i < size; i++) {

			// A new row starts at every even index, so 5 images make rows at i = 0, 2 and 4, and
			// the last row holds one centred cell.
			if (i % MAX_COLUMN_NUM == 0) {
				lineLayout = new LinearLayout(context);
				lineLayout.setGravity(Gravity.CENTER);
				lineLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				photoContainer.addView(lineLayout);
			}
			LinearLayout lnImageView = new LinearLayout(context);
			lnImageView.setLayoutParams(imageLayoutParams);
			lnImageView.setBackgroundResource(R.drawable.footprint_image_back);
			lnImageView.setPadding(padding, padding, padding, padding);
			RecyclingImageView iv = new RecyclingImageView(context);
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			DiaryImageViewHolder imageViewHolder = new DiaryImageViewHolder(App.app.getApplicationContext());
			imageViewHolder.request(iv, R.drawable.half_translucent_background, footprintsBeans.get(i).url);
		
			lnImageView.addView(iv);
			lnImageView.setOnClickListener(new onImageClickListener(footprintsBeans.get(i)));
			lineLayout.addView(lnImageView);
		}
		// For example, 7 images on a wide screen show 6 thumbnails, and the link names the total
		// of 7.
		if(footprintsBeans.size() > MAX_SHOW_COUNT){
			View moreImagesContainer = rootView.findViewById(R.id.footprints_more_container);
			moreImagesContainer.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moreImagesContainer.getLayoutParams();
			layoutParams.setMargins(margin, imageMargin, margin, imageMargin);
			TextView tv = (TextView) rootView.findViewById(R.id.footprints_more_text);
			tv.setText("查看全部"+footprintsBeans.size()+"张照片>>");
			moreImagesContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The static field must be set before the start; the activity finishes at once
					// when it finds it null.
					AllDiariesInMapActivity.footprintsBeans = FootprintImagePopup.this.footprintsBeans;
					Intent intent = new Intent(context, AllDiariesInMapActivity.class);
					context.startActivity(intent);
				}
			});
		}
		setGravity(Gravity.CENTER);
		setView(rootView);
		super.show(rootView);
	}

	private void showSingle(Images images) {
		rootView = (ViewGroup) View.inflate(context,
				R.layout.v_map_popup_single_image, null);
		int screenWidth = Device.getInstance(context).getDisplayMetrics().widthPixels;
		int margin = (int) context.getResources().getDimensionPixelSize(R.dimen.map_single_image_margin);
		screenWidth -= margin*2;
		// The popup is a square whose side is the screen width minus both margins.
		rootView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,screenWidth));
		setGravity(Gravity.CENTER);
		
		setView(rootView);
		
		largeImageView = (ProgressImageView) rootView.findViewById(R.id.footprint_diary_image);
		// The single path means the flattened list has one entry, so its footprint holds exactly
		// one image and get(0) is that entry's URL.
		largeImageView.requestImage(imageViewHolder,images.footprintBean.images.get(0), screenWidth,true);
		rootView.setOnClickListener(new onImageClickListener(images));
		super.show(rootView);
		
	}

	/**
	 * Nulling largeImageView and emptying rootView make a second hide harmless.
	 */
	@Override
	public void hide() {
		super.hide();
		if (largeImageView != null) {
			largeImageView.free();
			largeImageView = null;
		}
		if (rootView != null)
			rootView.removeAllViews();
	}

	@Override
	public void show(View view) {
		super.show(view);
	}
	
	/**
	 * Keeps the tapped entry, so the detail screen receives its diary id and opens at the index of
	 * that image within its footprint.
	 */
	private class onImageClickListener implements android.view.View.OnClickListener {
	
		Images image;
		
		public onImageClickListener(Images image) {
			this.image = image;
		}
		
		@Override
		public void onClick(View v) {
			if(image !=null)
			{
				Intent intent = new Intent(context, DiaryDetailActivity.class);
				intent.putExtra("diary_detail_id", image.footprintBean.diary_id);
				intent.putExtra("diary_detail_default_index", image.indexOfImages);
				context.startActivity(intent);
			}
		}
	}

}
