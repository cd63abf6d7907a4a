/*
 * Calls autoRequest whenever the last item of a non-empty list is visible and loading is enabled.
 * Because onScroll keeps firing at the bottom, setFlag(false) suppresses repeat requests until it
 * is re-enabled.
 */
package com.huewu.pla.lib;

import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * 利用OnScrollListener这个滑动接口实现到底自动加载
 * 
 */
public abstract class AutoLoadPLAListScrollListener implements PLA_AbsListView.OnScrollListener {
	private boolean flag_loadmore = true;

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && flag_loadmore) {
			autoRequest();
		}
	}

	public abstract void autoRequest();

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {

	}

	public void setFlag(boolean flag) {
		this.flag_loadmore = flag;
	}
}
