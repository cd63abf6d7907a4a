package com.cyveren.social.renren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.social.SocialHttp;
import com.cyveren.yummydiary.OAuthWebActivity;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Renren sign-in: the OAuth 2 page (implicit grant) in an OAuthWebViewActivity gives an access
 * token, which the "secondary authorize" exchanges for the session key and user id the REST API
 * takes. All of it is kept in the preferences. The API calls block; run them off the UI thread.
 */
public class RenrenOAuthObject {
	/** FragmentActivity takes only 16-bit request codes */
	private static final int REQUEST_CODE = OAuthWebViewActivity.REQUEST_AUTHORIZE_CODE & 0xffff;
	private static final String KEY_TOKEN = "renren_access_token";
	private static final String KEY_SESSION_KEY = "renren_session_key";
	/** Expiry of the session in ms since the epoch */
	private static final String KEY_EXPIRES_TIME = "renren_expires_time";
	private static final String KEY_UID = "renren_uid";

	private final Context context;

	public RenrenOAuthObject(Context c) {
		this.context = c;
	}

	private static String api() {
		return SocialHttp.host() + "/renren";
	}

	private String get(String key) {
		return SharePersistent.getInstance().getPerference(context, key);
	}

	private void set(String key, String value) {
		SharePersistent.getInstance().savePerference(context, key, value);
	}

	public int getRequestCode() {
		return REQUEST_CODE;
	}

	public boolean isSessionKeyValid(Context c) {
		try {
			return get(KEY_SESSION_KEY).length() > 0 && getCurrentUid() != 0
					&& Long.parseLong(get(KEY_EXPIRES_TIME)) > System.currentTimeMillis();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void startAuth(Activity a, Class<? extends Activity> oauthActivity) {
		String redirect = api() + "/oauth/login_success.html";
		Intent intent = new Intent(a, oauthActivity);
		intent.putExtra(OAuthWebViewActivity.KEY_AUTHORIZE_URL, api() + "/oauth/authorize?client_id=" + SocialHttp.encode(RenrenHelper.API_KEY)
				+ "&response_type=token&display=touch&scope=" + SocialHttp.encode("read_user_status status_update")
				+ "&redirect_uri=" + SocialHttp.encode(redirect));
		intent.putExtra(OAuthWebViewActivity.KEY_REDIRECT_URL, redirect);
		intent.putExtra(OAuthWebActivity.KEY_OAUTH_CHANNEL, OAuthWebActivity.OAUTH_RENREN);
		a.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Keeps the access token of the redirect; the session of an earlier one is dropped. True when
	 * the user authorized.
	 */
	public boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
			return false;
		}
		Map<String, String> params = SocialHttp.redirectParams(data.getStringExtra("access_token_url"));
		String token = params.get("access_token");
		if (token == null || token.length() == 0) {
			return false;
		}
		clearSession(context);
		set(KEY_TOKEN, token);
		return true;
	}

	public boolean needSecondaryAuthorize() {
		return get(KEY_TOKEN).length() > 0 && get(KEY_SESSION_KEY).length() == 0;
	}

	/**
	 * Exchanges the access token for the session key and user id. Blocking; a failure leaves the
	 * session invalid.
	 */
	public void onSecondaryAuthorize(Context c) {
		try {
			JSONObject answer = new JSONObject(SocialHttp.get(api() + "/session_key?oauth_token=" + SocialHttp.encode(get(KEY_TOKEN))));
			JSONObject session = answer.getJSONObject("renren_token");
			set(KEY_SESSION_KEY, session.getString("session_key"));
			set(KEY_EXPIRES_TIME, String.valueOf(System.currentTimeMillis() + session.getLong("expires_in") * 1000));
			set(KEY_UID, String.valueOf(answer.getJSONObject("user").getLong("id")));
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public long getCurrentUid() {
		try {
			return Long.parseLong(get(KEY_UID));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A JSON array holding the user, with "name", "sex" (1 male, 0 female) and "headurl".
	 */
	public String getUserInfo(Context c) throws IOException {
		return call("users.getInfo", "uids", String.valueOf(getCurrentUid()), "fields", "name,sex,headurl");
	}

	/**
	 * A JSON array of the user's friends, each with "id", "name" and "tinyurl".
	 */
	public String getFriends(Context c) throws IOException {
		return call("friends.getFriends");
	}

	/**
	 * Posts text as the user's status; the answer is {"result":1} when it was set.
	 */
	public String updateStatus(Context c, String text) throws IOException {
		return call("status.set", "status", text);
	}

	private String call(String method, String... params) throws IOException {
		if (!isSessionKeyValid(context)) {
			throw new IOException("renren session invalid");
		}
		String[] common = { "method", method, "v", "1.0", "format", "JSON", "session_key", get(KEY_SESSION_KEY) };
		String[] form = new String[common.length + params.length];
		System.arraycopy(common, 0, form, 0, common.length);
		System.arraycopy(params, 0, form, common.length, params.length);
		return SocialHttp.post(api() + "/restserver.do", form);
	}

	public void clearSession(Context c) {
		for (String key : new String[] { KEY_TOKEN, KEY_SESSION_KEY, KEY_EXPIRES_TIME, KEY_UID }) {
			SharePersistent.getInstance().deletePerference(c, key);
		}
	}
}
