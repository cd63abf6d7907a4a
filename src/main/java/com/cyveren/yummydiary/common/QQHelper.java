/*
 * Wraps the Tencent QQ SDK for login, session queries, user info and sharing. Each public method
 * creates a Tencent instance from the fixed app id and the given context, directly or through
 * doShare, and then makes one SDK call. The two share methods fill a Bundle with title, summary,
 * target URL and image and pass it to doShare, which picks the SDK call by type code.
 */
package com.cyveren.yummydiary.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QQHelper {

	private static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Type codes that doShare compares to choose which SDK call to make.
	 */
	private static final int TYPE_QQFriend = 0x01;
	private static final int TYPE_QZone = 0x02;
	private static final int TYPE_QQWeibo = 0x03;

	/**
	 * Runs the chosen SDK call on a new thread and returns at once; a type matching none of the
	 * codes does nothing. For TYPE_QQWeibo the request is sent only when the SDK reports ready,
	 * otherwise the listener is never handed to the SDK.
	 */
	private static void doShare(final Activity activity, final Bundle params, final IUiListener iUiListener,
			final int type) {
		final Tencent tencent = Tencent.createInstance(APP_ID, activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (type == TYPE_QQFriend) {
					tencent.shareToQQ(activity, params, iUiListener);
				} else if (type == TYPE_QZone) {
					tencent.shareToQzone(activity, params, iUiListener);
				} else if (type == TYPE_QQWeibo) {
					if (tencent.ready(activity)) {
						tencent.requestAsync("t/add_pic_t", params, "POST", new BaseApiListener(iUiListener), null);
					}
				}
			}
		}).start();
	}

	/**
	 * True only when the session is valid and an open id is present.
	 */
	public static boolean hasOAuthed(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);
		if (tencent.isSessionValid() && tencent.getOpenId() != null) {
			return true;
		}
		return false;
	}

	public static String getOpenId(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);
		return tencent.getOpenId();
	}

	public static String getAccessToken(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);
		return tencent.getAccessToken();
	}

	public static long getExpiresin(Context context) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);
		return tencent.getExpiresIn();
	}

	public static void login(Activity activity, IUiListener listener) {
		Tencent tencent = Tencent.createInstance(APP_ID, activity);
		// Passes the scope string "all" to the SDK login.
		tencent.login(activity, "all", listener);
	}

	public static void logout(Context context) {
		// Any exception from creating the instance or logging out is caught and ignored.
		try {
			Tencent tencent = Tencent.createInstance(APP_ID, context);
			tencent.logout(context);
		} catch (Exception e) {
		}
	}

	public static void getUserInfo(Context context, IUiListener iUiListener) {
		Tencent tencent = Tencent.createInstance(APP_ID, context);
		// Sends no parameters and hands the caller's listener to the SDK wrapped in
		// BaseApiListener.
		tencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener(iUiListener), null);
	}

	public static void shareToQQFriend(Activity activity, String title, String targetUrl, String summary,
			String imageUrl, String appName, IUiListener iUiListener) {
		Bundle params = new Bundle();
		params.putString("title", title);// 分享的标题
		params.putString("summary", summary);// 分享的消息摘要
		params.putString("targetUrl", targetUrl);// 这条分享消息被好友点击后的跳转URL。
		params.putString("imageUrl", imageUrl);// 分享图片的URL
		params.putString("appName", appName);
		params.putInt("req_type", 1);
		params.putInt("cflag", 0);
		doShare(activity, params, iUiListener, TYPE_QQFriend);
	}

	public static void shareToQzone(Activity activity, String title, String targetUrl, String summary, String imageUrl,
			String appName, IUiListener iUiListener) {
		Bundle params = new Bundle();
		params.putString("title", title);// 分享的标题
		params.putString("summary", summary);// 分享的消息摘要
		params.putString("targetUrl", targetUrl);// 这条分享消息被好友点击后的跳转URL。
		// Qzone takes imageUrl as a one-element list, while the QQ-friend share puts a single
		// string under the same key.
		ArrayList<String> list = new ArrayList<String>();
		list.add(imageUrl);
		params.putStringArrayList("imageUrl", list);// 分享图片的URL
		doShare(activity, params, iUiListener, TYPE_QZone);
	}

}
