/*
 * Records in shared preferences that the app was opened through this entry, then forwards to
 * StartActivity and closes itself. The static helpers store each flag as the string "1" or "0".
 * The readers return true only for "1", so a missing or empty value reads as false.
 */
package com.cyveren.yummydiary.ynoteapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.StartActivity;

public class YNoteEntryActivity extends BaseActivity {

	private static final String YNOTE_ENTRY = "ynote_entry";
	private static final String YNOTE_EXIT = "ynote_exit";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYNoteEntry(this.getApplicationContext(), true);
		// Calling finish right after starting StartActivity keeps this pass-through activity off
		// the back stack.
		startActivity(new Intent(this.getApplicationContext(), StartActivity.class));
		finish();
	}

	public static boolean isYNoteEntry(Context c) {
		String y_n_entry = SharePersistent.getInstance().getPerference(c, YNOTE_ENTRY);
		if (!Tools.isEmptyString(y_n_entry) && y_n_entry.equals("1")) {
			return true;
		}
		return false;
	}

	public static void setYNoteEntry(Context c, boolean is) {
		SharePersistent.getInstance().savePerference(c, YNOTE_ENTRY, is ? "1" : "0");
	}

	public static boolean isYNoteExit(Context c) {
		String y_n_entry = SharePersistent.getInstance().getPerference(c, YNOTE_EXIT);
		if (!Tools.isEmptyString(y_n_entry) && y_n_entry.equals("1")) {
			return true;
		}
		return false;
	}

	public static void setYNoteExit(Context c, boolean is) {
		SharePersistent.getInstance().savePerference(c, YNOTE_EXIT, is ? "1" : "0");
	}

}
