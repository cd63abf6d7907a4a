/*
 * Reads the Renren API key from the app's manifest meta-data into a static field.
 */
package com.cyveren.social.renren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Renren app settings, read from the manifest meta-data like WeiboHelper's.
 */
public class RenrenHelper {
	public static String API_KEY = "";

	public static void setConfig(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Concatenation turns a missing key into "null"; missing meta-data throws
			// NullPointerException, caught below, keeping the old value.
			API_KEY = "" + ai.metaData.getString("renren_api_key");
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
	}
}
