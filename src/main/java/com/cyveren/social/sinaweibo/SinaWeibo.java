package com.cyveren.social.sinaweibo;

import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

/**
 * The bound Sina Weibo account: its token, which is also handed to the SDK (Weibo signs its API
 * calls with it), and the profile fields, all kept in the preferences so they outlive the process.
 */
public class SinaWeibo {
	public static String userId;
	public static String userNick;
	public static String userName;
	/** "0" female, "1" otherwise */
	public static String gender;
	public static String location;

	private static final String KEY_TOKEN = "sina_weibo_token";
	/** Expiry in ms since the epoch */
	private static final String KEY_EXPIRES_TIME = "sina_weibo_expires_time";
	private static final String KEY_USER_ID = "sina_weibo_user_id";
	private static final String KEY_USER_NICK = "sina_weibo_user_nick";
	private static final String KEY_USER_NAME = "sina_weibo_user_name";
	private static final String KEY_GENDER = "sina_weibo_gender";
	private static final String KEY_LOCATION = "sina_weibo_location";

	private static Token token;

	public static void setToken(Token t) {
		token = t;
		Weibo.getInstance().setAccessToken(t);
	}

	/**
	 * The token in use, read back from the preferences when none is set yet; null when none was
	 * saved.
	 */
	public static Token getToken(Context c) {
		if (token == null) {
			load(c);
		}
		return token;
	}

	private static void load(Context c) {
		SharePersistent sp = SharePersistent.getInstance();
		String saved = sp.getPerference(c, KEY_TOKEN);
		if (saved.length() == 0) {
			return;
		}
		Token t = new Token(saved, "");
		try {
			t.setExpiresTime(Long.parseLong(sp.getPerference(c, KEY_EXPIRES_TIME)));
		} catch (NumberFormatException e) {
		}
		userId = sp.getPerference(c, KEY_USER_ID);
		userNick = sp.getPerference(c, KEY_USER_NICK);
		userName = sp.getPerference(c, KEY_USER_NAME);
		gender = sp.getPerference(c, KEY_GENDER);
		location = sp.getPerference(c, KEY_LOCATION);
		setToken(t);
	}

	/**
	 * Saves the token set by setToken and the profile fields as they are now.
	 */
	public static void saveToken(Context c) {
		SharePersistent sp = SharePersistent.getInstance();
		sp.savePerference(c, KEY_TOKEN, token == null ? null : token.getToken());
		sp.savePerference(c, KEY_EXPIRES_TIME, token == null ? null : String.valueOf(token.getExpiresTime()));
		sp.savePerference(c, KEY_USER_ID, userId);
		sp.savePerference(c, KEY_USER_NICK, userNick);
		sp.savePerference(c, KEY_USER_NAME, userName);
		sp.savePerference(c, KEY_GENDER, gender);
		sp.savePerference(c, KEY_LOCATION, location);
	}

	public static void deleteToken(Context c) {
		SharePersistent sp = SharePersistent.getInstance();
		for (String key : new String[] { KEY_TOKEN, KEY_EXPIRES_TIME, KEY_USER_ID, KEY_USER_NICK, KEY_USER_NAME, KEY_GENDER,
				KEY_LOCATION }) {
			sp.deletePerference(c, key);
		}
		userId = null;
		userNick = null;
		userName = null;
		gender = null;
		location = null;
		setToken(null);
	}

	/**
	 * A token is saved or set and has not expired.
	 */
	public static boolean isTokenCorrect(Context c) {
		Token t = getToken(c);
		return t != null && t.getToken() != null && t.getToken().length() > 0 && t.getExpiresTime() > System.currentTimeMillis();
	}
}
