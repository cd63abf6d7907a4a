/*
 * Fetches the first page of dynamic watermarks from the web API. When the reply arrives, it stores
 * the list in a static field and saves it through DynamicWatermarkLabRepository. All state is
 * static and shared by every caller, and results are applied through a Handler, not on the
 * callback's own thread.
 */
package com.cyveren.yummydiary.common;

import android.os.Handler;

import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.DynamicWatermarks;
import com.cyveren.yummydiary.repository.DynamicWatermarkLabRepository;

import java.util.ArrayList;

public class DynamicWatermarkLab {

	private static ArrayList<DynamicWatermarks.DynamicWatermark> dynamicWatermarks = null;
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that initializes
	 * this class.
	 */
	private static Handler handler = new Handler();
	private static int num = 10;
	/**
	 * offset is never advanced in this class, so each call asks for the same first 10 items.
	 */
	private static int offset = 0;

	public static void getWatermarks() {
		// Cleared before the request, so it stays null while the call is in flight and after a
		// failure.
		dynamicWatermarks = null;
		Protocol watermarkProtocol = WebAPI.getDWatermarks(App.app, offset, num);
		watermarkProtocol.startTrans(new Protocol.OnJsonProtocolResult(DynamicWatermarks.class) {

			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dynamicWatermarks = ((DynamicWatermarks) bean).dynamicWatermarks;
						DynamicWatermarkLabRepository.getInstance(App.app).saveWatermarkLab(dynamicWatermarks);
					}
				});
			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		});
	}
}
