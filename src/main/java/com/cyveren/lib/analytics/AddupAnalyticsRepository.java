/*
 * Stores analytics beans as entries of a Repository at one directory path, with one directory per
 * event type under the package's ANALYTICS folder on external storage. Each method opens a new
 * Repository on that path inside a per-instance lock, so only calls made through the same object
 * are serialized. save keys each bean by time, saveOld merges beans sharing an item and data1
 * value, getBeans reads everything back, and removeAll clears the directory.
 */
package com.cyveren.lib.analytics;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class AddupAnalyticsRepository {
	private final Object LOCK = new Object();
	private Context context;
	private String path;

	public AddupAnalyticsRepository(Context context, int type) {
		this.context = context;
		this.path = Environment.getExternalStorageDirectory() + "/recipeapp/"
				+ context.getPackageName() + "/ANALYTICS/" + "/" + type + "/";
	}

	/**
	 * Uses the given directory as is, without the per-type layout.
	 */
	protected AddupAnalyticsRepository(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	public void save(AnalyticsBean analyticsBean) {
		try {
			if (analyticsBean != null)
				synchronized (LOCK) {
					Repository repository = new Repository(path);
					// Every plain save gets a new key from the save time in milliseconds,
					// moved forward past any key already in use.
					long time = System.currentTimeMillis();
					while (repository.getEntry("" + time) != null) {
						time++;
					}
					repository.addEntry("" + time,
							analyticsBean);
				}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * The key is item_id, an underscore and data1, so item 42 with data1 3 goes to "42_3". An
	 * existing entry gets each flagged field added in and data4 replaced. With no flag set, the
	 * new bean is stored beside it under the key followed by the current millis.
	 */
	public void saveOld(AnalyticsBean analyticsBean, boolean incre1,
			boolean incre2, boolean incre3) {
		try {
			if (analyticsBean != null)
				synchronized (LOCK) {
					if (analyticsBean.item_id > 0) {
						String key = analyticsBean.item_id + "_"
								+ analyticsBean.data1;
						Repository repository = new Repository(path);
						Logger.e("path : " + path);
						AnalyticsBean soucre = (AnalyticsBean) repository
								.getEntry(key);
						if (soucre == null) {
							repository.addEntry(key, analyticsBean);
						} else {
							if (incre1 || incre2 || incre3) {
								if (incre1) {
									soucre.data1 += analyticsBean.data1;
								}
								if (incre2) {
									soucre.data2 += analyticsBean.data2;
								}
								if (incre3) {
									soucre.data3 += analyticsBean.data3;
								}
								soucre.data4 = analyticsBean.data4;
								repository.addEntry(key, soucre);
							} else {
								repository.addEntry(key + System.currentTimeMillis(), analyticsBean);
							}
						}
					} else {
						// Without a positive item id, the key is only the current millis, with no
						// check for an entry already there.
						String key = String.valueOf(System.currentTimeMillis());
						Repository repository = new Repository(path);
						Logger.e("path : " + path);
						repository.addEntry(key, analyticsBean);
					}
				}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Entries that fail to read or cast are logged and deleted. Any other failure still returns
	 * the beans gathered so far, never null.
	 */
	public ArrayList<AnalyticsBean> getBeans(Context context) {
		ArrayList<AnalyticsBean> beans = new ArrayList<AnalyticsBean>();
		try {
			synchronized (LOCK) {
				Repository repository = new Repository(path);
				ArrayList<String> keys = repository.getIndexMap();
				for (String key : keys) {
					try {
						AnalyticsBean analyticsBean = (AnalyticsBean) repository
								.getEntry(key);
						beans.add(analyticsBean);
					} catch (Exception exception) {
						Logger.w(exception);
						try {
							repository.remove(key);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		return beans;
	}

	/**
	 * Unlike the other methods, this one lets exceptions reach the caller.
	 */
	public void removeAll() {
		synchronized (LOCK) {
			Repository repository = new Repository(path);
			repository.removeAll();
		}
	}
}
