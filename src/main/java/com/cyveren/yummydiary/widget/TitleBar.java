/*
 * A title bar layout with left, center and right LinearLayout slots found among its inflated
 * children, so callers can add or clear any views per slot. The left slot doubles as the back
 * control: the back and left-listener methods show or hide the back icon and attach a click
 * handler to the whole left container, not only the icon.
 */
package com.cyveren.yummydiary.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.yummydiary.R;

public class TitleBar extends RelativeLayout {
	private ImageView backButton;
	private LinearLayout leftContainer;
	private LinearLayout rightContainer;
	private LinearLayout centerContainer;

	public TitleBar(Context context) {
		super(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Child views exist only after inflation, so until this runs every field is null and any add,
	 * clear or back method would throw a NullPointerException.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		backButton = (ImageView) findViewById(R.id.title_bar_back);
		leftContainer = (LinearLayout) findViewById(R.id.title_bar_left_container);
		rightContainer = (LinearLayout) findViewById(R.id.title_bar_right_container);
		centerContainer = (LinearLayout) findViewById(R.id.title_bar_center_container);
	}

	public void addLeftView(View v) {
		leftContainer.addView(v);
	}

	public void addRightView(View v) {
		rightContainer.addView(v);
	}

	public void addCenterView(View v) {
		centerContainer.addView(v);
	}

	public void clearAll() {
		clearCenterView();
		clearLeftView();
		clearRightView();
	}

	public void clearLeftView() {
		leftContainer.removeAllViews();
	}

	public void clearRightView() {
		rightContainer.removeAllViews();
	}

	public void clearCenterView() {
		centerContainer.removeAllViews();
	}

	/**
	 * Clicking anywhere in the left container finishes the activity; a later call to any back or
	 * left-listener method replaces this handler.
	 */
	public void showBackView(final Activity activity) {
		backButton.setVisibility(View.VISIBLE);
		leftContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	/**
	 * The result code is set before finish so the launching activity receives it in its result
	 * callback.
	 */
	public void showBackSetResuleView(final Activity activity,final int resultCode){
		backButton.setVisibility(View.VISIBLE);
		leftContainer.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				activity.setResult(resultCode);
				activity.finish();
			}
		});
	}
	public void showBackView(OnClickListener listener) {
		backButton.setVisibility(View.VISIBLE);
		leftContainer.setOnClickListener(listener);
	}

	/**
	 * INVISIBLE rather than GONE keeps the icon's space, so the left slot does not shift when the
	 * icon is hidden.
	 */
	public void setLeftClickListener(boolean showIcon,OnClickListener onClickListener){
		if (showIcon)
			backButton.setVisibility(View.VISIBLE);
		else
			backButton.setVisibility(View.INVISIBLE);
		leftContainer.setOnClickListener(onClickListener);
	}

}
