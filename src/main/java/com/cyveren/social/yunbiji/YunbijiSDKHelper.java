package com.cyveren.social.yunbiji;

import android.content.Context;

import com.cyveren.yummydiary.bean.Diaries;
import com.youdao.note.sdk.YNoteClient;

/**
 * The Youdao Note (云笔记) app's side: registration at start, and handing a diary back as a note when
 * the note app opened this one (YNoteEntryActivity).
 */
public class YunbijiSDKHelper {
	private static YunbijiSDKHelper instance;

	private YunbijiSDKHelper() {
	}

	public static synchronized YunbijiSDKHelper getInstance(Context c) {
		if (instance == null) {
			instance = new YunbijiSDKHelper();
		}
		return instance;
	}

	public void registerApp() {
		YNoteClient.getInstance(YunbijiHelper.APP_KEY).registerApp();
	}

	public void saveDiary(Diaries.Diary d) {
		YNoteClient.getInstance(YunbijiHelper.APP_KEY).sendToApp(YunbijiHelper.title(d), YunbijiHelper.content(d));
	}
}
