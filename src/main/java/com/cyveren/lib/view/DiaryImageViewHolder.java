/*
 * ImageViewHolder whose download failures are reported, with the failing url, through
 * ErrorLog.upload.
 */
package com.cyveren.lib.view;

import android.content.Context;

import com.cyveren.lib.analytics.ErrorLog;

public class DiaryImageViewHolder extends ImageViewHolder{

	public DiaryImageViewHolder(Context context) {
		super(context);
	}

	@Override
	public void onException(String url, Exception e) {
		ErrorLog.upload(context, url, e);
	}
}
