package com.cyveren.lib.view;

import android.view.View;

/**
 * Told by a SegmentControl when a segment loses or gains the focus.
 */
public interface ChangeFocusListener {
	void onFocus(View segment, int index);

	void onBlur(View segment, int index);
}
