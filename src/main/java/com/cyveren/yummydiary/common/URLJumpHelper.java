/*
 * Opens a link from an activity. Web addresses go to the app's own WebViewActivity, and anything
 * else is handed to the system as a view intent.
 */
package com.cyveren.yummydiary.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.WebViewActivity;

public class URLJumpHelper {

	public static void jump(Activity context, String url) {

		// In debug builds the raw url is shown as a toast before any check.
		if (Logger.DEBUG) {
			Toast.makeText(App.app, url, Toast.LENGTH_SHORT).show();
		}
		// Does nothing for an empty url or a null activity.
		if (!TextUtils.isEmpty(url) && context != null) {
			// Trimmed before the scheme check, so leading spaces don't send a web link down the
			// system path.
			url = url.trim();
			try {
				// The prefix matches both http and https; the address goes to WebViewActivity in
				// the web_view_url extra.
				if (url.startsWith("http")) {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("web_view_url", url);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				}
			} catch (Exception e) {
				if (Logger.DEBUG) {
					Toast.makeText(App.app, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				Logger.w(e);
			}
		}
	}

}
