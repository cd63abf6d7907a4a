package com.cyveren.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.yummydiary.OAuthWebActivity;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tencent Weibo through its OAuth 2 implicit grant (web page in OAuthWebActivity) and its web API.
 * The token is kept in the preferences, so every instance sees the same account. Listeners are
 * called on the UI thread.
 */
public class TencentWeibo {
	/** FragmentActivity takes only 16-bit request codes */
	private static final int REQUEST_CODE = (OAuthWebViewActivity.REQUEST_AUTHORIZE_CODE & 0xffff) + 2;
	private static final String APP_KEY = "YOUR_TENCENT_WEIBO_APP_KEY";
	private static final String KEY_TOKEN = "tencent_weibo_access_token";
	private static final String KEY_OPEN_ID = "tencent_weibo_open_id";
	/** Expiry in ms since the epoch */
	private static final String KEY_EXPIRES_TIME = "tencent_weibo_expires_time";

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface TencentWeiboListener {
		void onError();

		void onComplete(JSONObject obj);
	}

	public TencentWeibo(Activity a) {
		this.activity = a;
	}

	private static String api() {
		return SocialHttp.host() + "/tqq";
	}

	private String get(String key) {
		return SharePersistent.getInstance().getPerference(activity.getApplicationContext(), key);
	}

	private void set(String key, String value) {
		SharePersistent.getInstance().savePerference(activity.getApplicationContext(), key, value);
	}

	private long expiresTime() {
		try {
			return Long.parseLong(get(KEY_EXPIRES_TIME));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean hasOAuthed() {
		return getAccessToken().length() > 0 && expiresTime() > System.currentTimeMillis();
	}

	public void getOAuthV2ImplicitGrant() {
		String redirect = api() + "/oauth2_callback.html";
		Intent intent = new Intent(activity, OAuthWebActivity.class);
		intent.putExtra(OAuthWebViewActivity.KEY_AUTHORIZE_URL, api() + "/oauth2_authorize?client_id=" + SocialHttp.encode(APP_KEY)
				+ "&response_type=token&redirect_uri=" + SocialHttp.encode(redirect));
		intent.putExtra(OAuthWebViewActivity.KEY_REDIRECT_URL, redirect);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Handles the result of getOAuthV2ImplicitGrant's page and ignores any other: keeps the token,
	 * open id and lifetime the redirect carries, then calls l with them.
	 */
	public void oAuthCallBack(int requestCode, int resultCode, Intent data, TencentWeiboListener l) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		Map<String, String> params = SocialHttp.redirectParams(
				resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("access_token_url") : null);
		try {
			long expiresIn = Long.parseLong(params.get("expires_in"));
			if (params.get("access_token").length() == 0 || params.get("openid").length() == 0) {
				throw new IllegalArgumentException("no token");
			}
			set(KEY_TOKEN, params.get("access_token"));
			set(KEY_OPEN_ID, params.get("openid"));
			set(KEY_EXPIRES_TIME, String.valueOf(System.currentTimeMillis() + expiresIn * 1000));
			l.onComplete(new JSONObject(params));
		} catch (RuntimeException e) {
			l.onError();
		}
	}

	/**
	 * Posts text, with the picture at pic: an http URL, a local file, or null for none.
	 */
	public void sendMsg(final String text, final String pic, final TencentWeiboListener l) {
		new Thread() {
			@Override
			public void run() {
				try {
					String[] form = { "format", "json", "content", text, "access_token", getAccessToken(), "openid", getOpenId(),
							"oauth_consumer_key", APP_KEY, "oauth_version", "2.a" };
					String response;
					if (pic == null || pic.length() == 0) {
						response = SocialHttp.post(api() + "/api/t/add", form);
					} else if (pic.startsWith("http://") || pic.startsWith("https://")) {
						String[] withPic = new String[form.length + 2];
						System.arraycopy(form, 0, withPic, 0, form.length);
						withPic[form.length] = "pic_url";
						withPic[form.length + 1] = pic;
						response = SocialHttp.post(api() + "/api/t/add_pic_url", withPic);
					} else {
						response = SocialHttp.postFile(api() + "/api/t/add_pic", "pic", new File(pic), form);
					}
					answer(response, l);
				} catch (Exception e) {
					Logger.w(e);
					answer(null, l);
				}
			}
		}.start();
	}

	/**
	 * The account's profile; onComplete gets the answer with the user under "data".
	 */
	public void getUserInfo(final TencentWeiboListener l) {
		new Thread() {
			@Override
			public void run() {
				try {
					answer(SocialHttp.get(api() + "/api/user/info?format=json&access_token=" + SocialHttp.encode(getAccessToken())
							+ "&openid=" + SocialHttp.encode(getOpenId()) + "&oauth_consumer_key=" + APP_KEY + "&oauth_version=2.a"), l);
				} catch (Exception e) {
					Logger.w(e);
					answer(null, l);
				}
			}
		}.start();
	}

	/**
	 * Hands an API answer to l on the UI thread: onComplete when its ret is 0, else onError.
	 */
	private void answer(String response, final TencentWeiboListener l) {
		JSONObject json = null;
		try {
			json = response == null ? null : new JSONObject(response);
		} catch (Exception e) {
			Logger.w(e);
		}
		final JSONObject ok = json != null && json.optInt("ret", -1) == 0 ? json : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (ok != null) {
					l.onComplete(ok);
				} else {
					l.onError();
				}
			}
		});
	}

	/**
	 * Drops the token; the open id stays readable for the unbind request that follows.
	 */
	public void deleteToken() {
		set(KEY_TOKEN, null);
		set(KEY_EXPIRES_TIME, null);
	}

	public String getOpenId() {
		return get(KEY_OPEN_ID);
	}

	public String getAccessToken() {
		return get(KEY_TOKEN);
	}

	/**
	 * Seconds the token still lives, as numeric text.
	 */
	public String getExpiresIn() {
		return String.valueOf(Math.max(0, (expiresTime() - System.currentTimeMillis()) / 1000));
	}

	/**
	 * Keeps a token bound on the app's server; expiresIn is its expiry in seconds since the epoch,
	 * as the server keeps it.
	 */
	public void saveToken(String accessToken, String openId, String expiresIn) {
		set(KEY_TOKEN, accessToken);
		set(KEY_OPEN_ID, openId);
		try {
			set(KEY_EXPIRES_TIME, String.valueOf(Long.parseLong(expiresIn) * 1000));
		} catch (NumberFormatException e) {
			set(KEY_EXPIRES_TIME, null);
		}
	}
}
