package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.huewu.pla.lib.AutoLoadPLAListScrollListener;
import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * AutoLoadPLAListScrollListener for plain lists: request() runs while the last row shows, the
 * list holds rows besides its header and footer views, and setFlag has not turned loading off.
 * Each request turns loading off until the screen's answer turns it on again, so a layout while
 * that answer is on its way asks for no page twice.
 */
public abstract class AutoLoadListScrollListener extends AutoLoadPLAListScrollListener implements AbsListView.OnScrollListener {
	public AutoLoadListScrollListener() {
	}

	public AutoLoadListScrollListener(Context context) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int rows = totalItemCount;
		if (view instanceof ListView) {
			rows -= ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount();
		}
		// The PLA rule reads only the counts, not the view. An empty list waits for the screen's
		// own first page.
		if (rows > 0) {
			onScroll((PLA_AbsListView) null, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void autoRequest() {
		setFlag(false);
		request();
	}

	public abstract void request();
}
