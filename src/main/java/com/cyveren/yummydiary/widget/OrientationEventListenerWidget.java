/*
 * Passes device orientation changes, in degrees, to the context it was built with and skips
 * readings whose orientation is unknown.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationEventListenerWidget extends OrientationEventListener {

	public interface AnimationOrientationEventListener {
		public void onChanged(int orientation);
	}

	private AnimationOrientationEventListener mListener;

	public OrientationEventListenerWidget(Context context) {
		super(context);
		// The context must implement AnimationOrientationEventListener, or this cast throws
		// ClassCastException.
		mListener = (AnimationOrientationEventListener) context;
	}

	@Override
	public void onOrientationChanged(int orientation) {

		if (orientation == ORIENTATION_UNKNOWN || mListener == null)
			return;

		mListener.onChanged(orientation);

	}

}
