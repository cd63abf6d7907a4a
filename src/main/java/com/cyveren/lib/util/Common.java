package com.cyveren.lib.util;

import android.content.Context;

public class Common {

	/**
	 * dp to pixels with the display density, rounded to the nearest pixel.
	 */
	public static int dp2Px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
