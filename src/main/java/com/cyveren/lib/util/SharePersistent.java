package com.cyveren.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings in one SharedPreferences file. An absent key reads as "".
 */
public class SharePersistent {
	private static final String PREFS_NAME = "cyveren_preference";
	private static SharePersistent instance;

	private SharePersistent() {
	}

	public static synchronized SharePersistent getInstance() {
		if (instance == null) {
			instance = new SharePersistent();
		}
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getPerference(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	/**
	 * A null value removes the key, so it reads back as "".
	 */
	public void savePerference(Context context, String key, String value) {
		if (value == null) {
			prefs(context).edit().remove(key).commit();
		} else {
			prefs(context).edit().putString(key, value).commit();
		}
	}

	public void deletePerference(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}
}
