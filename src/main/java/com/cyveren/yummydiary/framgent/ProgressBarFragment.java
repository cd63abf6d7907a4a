/*
 * Shown while a screen loads: onCreateView builds its view in code rather than from a layout file,
 * as a FrameLayout holding one indeterminate ProgressBar.
 */
package com.cyveren.yummydiary.framgent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Placeholder shown while a screen loads: a progress circle centred in the container.
 */
public class ProgressBarFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both views use the inflater's context, so they get the same styling as views that
		// inflater would create.
		FrameLayout root = new FrameLayout(inflater.getContext());
		ProgressBar progressBar = new ProgressBar(inflater.getContext());
		// WRAP_CONTENT with Gravity.CENTER keeps the bar at its own size in the middle of the
		// frame.
		root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return root;
	}
}
