/* Stand-in for the PLA multi-column list library (com.huewu.pla.lib.extra): a one-column pull-to-refresh list.
   Items alternate between two virtual columns (getColumnIndex); pulling down from the top by a fifth of the view
   height and letting go, or refresh(), asks the listener to refresh while refreshable. */
package com.huewu.pla.lib.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.huewu.pla.lib.internal.PLA_AbsListView;

public class MultiColumnPullToRefreshListView extends PLA_AbsListView {
    private OnRefreshListener refreshListener;
    private boolean refreshable = true;
    private boolean refreshing;
    private float pullStartY = -1;

    public MultiColumnPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        refreshListener = l;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    public void refresh() {
        if (refreshable && !refreshing && refreshListener != null) {
            refreshing = true;
            setSelection(0);
            refreshListener.onRefresh();
        }
    }

    public int getColumnIndex(int absolutePosition) {
        return Math.max(0, absolutePosition - getHeaderViewsCount()) % 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pullStartY = atTop ? ev.getY() : -1;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (pullStartY >= 0 && atTop && ev.getY() - pullStartY > getHeight() / 5f) {
                refresh();
            }
            pullStartY = -1;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
