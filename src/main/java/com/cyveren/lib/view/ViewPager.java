package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ViewPager under the name the project's layouts use.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
