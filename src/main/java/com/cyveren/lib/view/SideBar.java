/*
 * Builds one child per adapter section and maps the touch's y-coordinate to a section in
 * equal-height slices. On every down and move it passes that section and its list position from
 * the SectionIndexer to the listener.
 */
package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

/**
 * A vertical index bar: one view per section, and touching or dragging over it selects the
 * section under the finger.
 */
public class SideBar extends LinearLayout {

	public interface Adapter extends SectionIndexer {
		View getSectionView(int index);

		int getSectionCount();
	}

	public interface OnSelectedListener {
		void onSelected(int section, int position);
	}

	private Adapter adapter;
	private OnSelectedListener listener;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Each call rebuilds the children from the new adapter.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getSectionCount(); i++) {
			addView(adapter.getSectionView(i));
		}
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Sections with no position (-1) are skipped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no sections or before layout (height 0), the touch goes to LinearLayout, which also
		// avoids dividing by zero.
		if (adapter == null || adapter.getSectionCount() == 0 || getHeight() == 0) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int count = adapter.getSectionCount();
			// Slices are equal whatever the child sizes: with 5 sections on a 500 px bar, y = 230
			// gives 230*5/500 = 2.
			int section = (int) (event.getY() * count / getHeight());
			// A drag above or below the bar gives y outside 0..height, so the result is clamped to
			// the first or last section.
			section = Math.max(0, Math.min(count - 1, section));
			int position = adapter.getPositionForSection(section);
			if (listener != null && position >= 0) {
				listener.onSelected(section, position);
			}
		}
		// Consuming the down event keeps the following moves coming to this view.
		return true;
	}
}
