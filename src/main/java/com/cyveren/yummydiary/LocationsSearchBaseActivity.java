/*
 * Base for the location search screens. onCreate sets the shared layout and puts a back button and
 * a text view on the left of the title bar. Subclasses must call super.onCreate first, then
 * setContentLayout to add their own view into the container, and only then their initUI and
 * setTitle. setTitle writes through setTitleConent into the title-bar text view. The four int
 * constants are the search types that subclasses pass on to their list fragments.
 */
package com.cyveren.yummydiary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cyveren.yummydiary.widget.TitleBar;

public abstract class LocationsSearchBaseActivity extends BaseActivity {

	/**
	 * Only the two LOCATIONS values are passed by the activities shown; the DIARIES values share
	 * the same numbering.
	 */
	public static final int LOCATION_SEARCH_NEARBY_LOCATIONS = 1, LOCATION_SEARCH_NEARBY_DIARIES = 2,
			LOCATION_SEARCH_RANKING_LOCATIONS = 3, LOCATION_SEARCH_RANKING_DIARIES = 4;

	/**
	 * Assigned only in initTitleBar, so setTitleConent must not run before this class's onCreate.
	 */
	protected TextView leftView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_locations_base);
		initTitleBar();

	}

	/* 绑定返回按钮和标题 */
	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		// Inflated with the application context and no parent, then handed to the title bar.
		leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		titleBar.addLeftView(leftView);
	}

	/**
	 * 设置内容，包括背景
	 */
	public void setContentLayout(int rid, int resid) {
		LinearLayout mContainer = (LinearLayout) this.findViewById(R.id.a_locations_bsae_container);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mContentView = inflater.inflate(rid, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(params);
		// Subclasses pass 0, which leaves the content view without a background.
		mContentView.setBackgroundResource(resid);
		// If the layout has no such container, the inflated view is built but never added.
		if (mContainer != null)
			mContainer.addView(mContentView);
	}

	/**
	 * 需要自己填充Drawable的内容
	 */
	public void setContentLayout(int rid, Drawable drawable) {
		LinearLayout mContainer = (LinearLayout) this.findViewById(R.id.a_locations_bsae_container);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mContentView = inflater.inflate(rid, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(params);
		// Same as the overload above, but the caller supplies the background drawable, which may
		// be null to leave none.
		mContentView.setBackgroundDrawable(drawable);
		if (mContainer != null)
			mContainer.addView(mContentView);
	}

	/**
	 * 设置标题
	 */
	public void setTitleConent(String str) {
		leftView.setText(str);
	}

	public abstract void initUI();

	public abstract void setTitle();

}
