package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import org.json.JSONArray;

/**
 * Uploads the recorded analytics events and deletes them once the server has them. One upload
 * runs at a time.
 */
public class SendLogData {
	private static SendLogData instance;

	private boolean running;

	public static synchronized SendLogData getInstance() {
		if (instance == null) {
			instance = new SendLogData();
		}
		return instance;
	}

	/**
	 * Returns at once; the events are read and sent on a worker thread.
	 */
	public synchronized void start(final Context context) {
		if (running)
			return;
		running = true;
		new Thread() {
			public void run() {
				try {
					JSONArray log = Analytics.onUpload(context);
					if (log.length() == 0) {
						done();
						return;
					}
					CyverenWebAPI.getAnalytics(context, log.toString()).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
						@Override
						public void onResult(Bean bean) {
							Analytics.onDelete(context);
							done();
						}

						@Override
						public void onException(Exception e) {
							Logger.w(e);
							done();
						}
					});
				} catch (Exception e) {
					Logger.w(e);
					done();
				}
			}
		}.start();
	}

	private synchronized void done() {
		running = false;
	}
}
