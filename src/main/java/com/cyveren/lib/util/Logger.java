/*
 * Routes log messages to android.util.Log under one default tag, but only while the static DEBUG
 * flag is on. setConfig ties that flag to the app's debuggable build flag, so nothing is written
 * until it has been called for a debuggable app.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Thin wrapper around android.util.Log; messages are written only while DEBUG is set.
 */
public class Logger {
	private static final String TAG = "YummyDiary";

	public static boolean DEBUG = false;

	/**
	 * DEBUG follows the application's debuggable flag.
	 */
	public static void setConfig(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();
		// Without an ApplicationInfo the flag stays off.
		DEBUG = ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		// String.valueOf passes a null msg on as the text "null".
		if (DEBUG)
			Log.e(tag, String.valueOf(msg));
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (DEBUG)
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		if (DEBUG)
			Log.w(tag, String.valueOf(msg));
	}

	public static void w(Throwable t) {
		if (DEBUG)
			Log.w(TAG, t);
	}

	public static void touchEvent(String prefix, MotionEvent event) {
		// getActionMasked strips the pointer index, so actionToString names the plain action; a
		// null event is skipped.
		if (DEBUG && event != null)
			Log.d(TAG, prefix + MotionEvent.actionToString(event.getActionMasked()) + " (" + event.getX() + "," + event.getY() + ")");
	}
}
