/*
 * Fetches the watermark list from the web API into a shared static field and saves it to the local
 * repository. getWatermarks clears the field first, so it stays null until a response arrives. The
 * result is applied through the static Handler, whose looper is the one current when this class
 * was loaded. On failure only an empty runnable is posted, so the field stays null.
 */
package com.cyveren.yummydiary.common;

import android.os.Handler;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Watermarks;
import com.cyveren.yummydiary.repository.WatermarkLabRepository;

import java.util.ArrayList;

public class WatermarkLab {
	public static ArrayList<Watermarks.Watermark> watermarks = null;
	private static Handler handler = new Handler();
	private static DiaryImageViewHolder imageViewHolder = new DiaryImageViewHolder(App.app);

	@SuppressWarnings("unchecked")
	public static void getWatermarks() {
		watermarks = null;

		Protocol watermarkProtocol = WebAPI.getWatermarks(App.app);
		watermarkProtocol.startTrans(new Protocol.OnJsonProtocolResult(Watermarks.class) {
			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The field is set before saving, so readers see the new list even while
						// the repository write runs.
						watermarks = ((Watermarks) bean).watermarks;
						WatermarkLabRepository.getInstance(App.app).saveWatermarkLab(watermarks);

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
