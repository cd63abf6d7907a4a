package com.cyveren.lib.analytics;

import android.content.Context;

/**
 * Ad events in the storage directory it is given, one time-keyed entry per event.
 */
public class AdAnalyticsRepository extends AddupAnalyticsRepository {

	public AdAnalyticsRepository(Context context, String path) {
		super(context, path);
	}
}
