package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.widget.AbsListView;

import com.huewu.pla.lib.AutoLoadPLAListScrollListener;
import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * AutoLoadPLAListScrollListener for plain lists: request() runs while the last row shows, the
 * list is not empty and setFlag has not turned loading off.
 */
public abstract class AutoLoadListScrollListener extends AutoLoadPLAListScrollListener implements AbsListView.OnScrollListener {
	public AutoLoadListScrollListener() {
	}

	public AutoLoadListScrollListener(Context context) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The PLA rule reads only the counts, not the view.
		onScroll((PLA_AbsListView) null, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void autoRequest() {
		request();
	}

	public abstract void request();
}
