package com.cyveren.social.yunbiji;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.yummydiary.bean.Diaries;
import com.youdao.note.sdk.YNoteClient;

/**
 * Saves diaries as notes in the user's Youdao Note (云笔记) account. The account's token is kept in
 * the preferences. Listeners may be called off the UI thread.
 */
public class YunbijiHelper {
	static final String APP_KEY = "YOUR_YNOTE_APP_KEY";
	private static final String KEY_TOKEN = "yunbiji_access_token";
	private static YunbijiHelper instance;
	private final Context context;

	public interface ShareListener {
		void onSuccess();

		void onFailed();
	}

	private YunbijiHelper(Context context) {
		this.context = context;
	}

	public static synchronized YunbijiHelper getInstance(Context c) {
		if (instance == null) {
			instance = new YunbijiHelper(c.getApplicationContext());
		}
		return instance;
	}

	public boolean isSessionKeyValid() {
		return SharePersistent.getInstance().getPerference(context, KEY_TOKEN).length() > 0;
	}

	/**
	 * Signs in to the note service and keeps the token.
	 */
	public void getRequestToken(Activity a, final ShareListener l) {
		YNoteClient.getInstance(APP_KEY).authorize(a, new YNoteClient.AuthListener() {
			@Override
			public void onAuthorized(String accessToken) {
				SharePersistent.getInstance().savePerference(context, KEY_TOKEN, accessToken);
				l.onSuccess();
			}
		});
	}

	/**
	 * Saves the diary as a note, signing in first when there is no token.
	 */
	public void upload(final Activity a, final Diaries.Diary diary, final ShareListener l) {
		if (!isSessionKeyValid()) {
			getRequestToken(a, new ShareListener() {
				@Override
				public void onSuccess() {
					upload(a, diary, l);
				}

				@Override
				public void onFailed() {
					l.onFailed();
				}
			});
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					YNoteClient.getInstance(APP_KEY).createNote(SharePersistent.getInstance().getPerference(context, KEY_TOKEN),
							title(diary), content(diary));
					l.onSuccess();
				} catch (Exception e) {
					Logger.w(e);
					l.onFailed();
				}
			}
		}.start();
	}

	public void deleteToken(Context c) {
		SharePersistent.getInstance().deletePerference(c, KEY_TOKEN);
	}

	static String title(Diaries.Diary diary) {
		return diary.images.isEmpty() || TextUtils.isEmpty(diary.images.get(0).name) ? "美食日记" : diary.images.get(0).name;
	}

	/**
	 * The note body: each picture with its name and tags, the description, the place and a link to
	 * the diary's page.
	 */
	static String content(Diaries.Diary diary) {
		StringBuilder b = new StringBuilder();
		for (Diaries.DiaryImage image : diary.images) {
			b.append("<p>").append(TextUtils.htmlEncode(image.name == null ? "" : image.name));
			for (Diaries.Cts c : image.cts) {
				b.append(" #").append(TextUtils.htmlEncode(c.t == null ? "" : c.t)).append('#');
			}
			b.append("</p><img src=\"").append(TextUtils.htmlEncode(image.dish_image_url == null ? "" : image.dish_image_url)).append("\"/>");
		}
		if (!TextUtils.isEmpty(diary.description)) {
			b.append("<p>").append(TextUtils.htmlEncode(diary.description)).append("</p>");
		}
		if (diary.location != null && !TextUtils.isEmpty(diary.location.name)) {
			b.append("<p>").append(TextUtils.htmlEncode(diary.location.name));
			if (!TextUtils.isEmpty(diary.location.address)) {
				b.append(" ").append(TextUtils.htmlEncode(diary.location.address));
			}
			b.append("</p>");
		}
		String url = "http://www.foodapp.example/diet/detail/" + diary.diary_id + ".html";
		b.append("<p><a href=\"").append(url).append("\">").append(url).append("</a></p>");
		return b.toString();
	}
}
