/*
 * Sends app-wide broadcasts about changed data: delete carries the removed diary id under
 * "diary_id", and updateDraftStatus sends an intent with only an action. Send failures are logged,
 * not thrown.
 */
package com.cyveren.yummydiary.common;

import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.util.Logger;

public class ValueChangedBroadcastHelper {
	public static void delete(Context context, int diaryID) {
		try {
			Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
			intent.putExtra("diary_id", diaryID);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public static void updateDraftStatus(Context context) {
		try {
			Intent intent = new Intent("test");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Logger.w(e);
		}
	}
}
