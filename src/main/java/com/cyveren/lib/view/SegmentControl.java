package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of segments, one per child view; tapping child i moves the focus to it.
 */
public class SegmentControl extends LinearLayout {
	private ChangeFocusListener listener;
	private int focusIndex = 0;

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			final int index = i;
			getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeFocus(index);
				}
			});
		}
	}

	/**
	 * Called on later focus changes only.
	 */
	public void setChangeFocusListener(ChangeFocusListener listener) {
		this.listener = listener;
	}

	/**
	 * Blurs the focused segment if it is another one, then focuses index (always).
	 */
	public void changeFocus(int index) {
		int old = focusIndex;
		focusIndex = index;
		if (listener != null) {
			if (old != index) {
				listener.onBlur(getChildAt(old), old);
			}
			listener.onFocus(getChildAt(index), index);
		}
	}

	public int getFocusIndex() {
		return focusIndex;
	}
}
