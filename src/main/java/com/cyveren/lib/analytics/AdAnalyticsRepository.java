package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

/**
 * Ad events in the storage directory it is given, one time-keyed entry per event.
 */
public class AdAnalyticsRepository {
	private static final Object LOCK = new Object();
	private String path;

	public AdAnalyticsRepository(Context context, String path) {
		this.path = path;
	}

	public void save(AnalyticsBean analyticsBean) {
		if (analyticsBean == null)
			return;
		synchronized (LOCK) {
			new Repository(path).addEntry("" + System.currentTimeMillis(), analyticsBean);
		}
	}

	/**
	 * Unreadable entries are removed.
	 */
	public ArrayList<AnalyticsBean> getBeans(Context context) {
		ArrayList<AnalyticsBean> beans = new ArrayList<AnalyticsBean>();
		synchronized (LOCK) {
			Repository repository = new Repository(path);
			for (String key : repository.getIndexMap()) {
				Object o = repository.getEntry(key);
				if (o instanceof AnalyticsBean) {
					beans.add((AnalyticsBean) o);
				} else {
					Logger.e("bad analytics entry " + key);
					repository.remove(key);
				}
			}
		}
		return beans;
	}

	public void removeAll() {
		synchronized (LOCK) {
			new Repository(path).removeAll();
		}
	}
}
