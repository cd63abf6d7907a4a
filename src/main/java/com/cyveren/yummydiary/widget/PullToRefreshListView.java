package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.cyveren.lib.view.PullToRefreshScrollView;

/**
 * A ListView whose first header is a PullToRefreshScrollView: while the list is at its top, drags
 * go to that header, which runs the pull / release / refreshing / done states and calls the
 * refresh listener.
 */
public class PullToRefreshListView extends ListView {

	private PullToRefreshScrollView header;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new PullToRefreshScrollView(context);
		addHeaderView(header, null, false);
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// At the top the header sees every event; it keeps the moves of a pull or refresh to
		// itself, while downs and ups still reach the list for scrolling and clicks.
		if (atTop() && header.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		header.setOnRefreshListener(listener);
	}

	public void setRefreshable(boolean refreshable) {
		header.setRefreshable(refreshable);
	}

	public boolean isRefreshable() {
		return header.isRefreshable();
	}

	public void refresh() {
		header.refresh();
	}

	public void onRefreshComplete() {
		header.onRefreshComplete();
	}

	public void setAutoLoadListScrollListener(AutoLoadListScrollListener listener) {
		setOnScrollListener(listener);
	}

	public interface OnRefreshListener extends PullToRefreshScrollView.OnRefreshListener {
	}
}
