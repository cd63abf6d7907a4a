package com.cyveren.lib.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP cookies that Http keeps per host, stored in SharedPreferences so they outlive the
 * process. Not android.webkit.CookieManager.
 */
public class CookieManager {
	private static final String PREFS_NAME = "cyveren_cookies";

	private SharedPreferences prefs;

	public CookieManager(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The Cookie header value for host, or null when there is none.
	 */
	String getCookie(String host) {
		String c = prefs.getString(host, "");
		return c.length() == 0 ? null : c;
	}

	/**
	 * Merges Set-Cookie header values into host's cookies; an expired cookie is dropped.
	 */
	synchronized void saveCookies(String host, List<String> setCookies) {
		if (setCookies == null || setCookies.isEmpty()) {
			return;
		}
		Map<String, String> jar = new LinkedHashMap<String, String>();
		String old = prefs.getString(host, "");
		for (String pair : old.split("; ")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				jar.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		for (String header : setCookies) {
			try {
				for (HttpCookie cookie : HttpCookie.parse(header)) {
					if (cookie.getMaxAge() == 0) {
						jar.remove(cookie.getName());
					} else {
						jar.put(cookie.getName(), cookie.getValue());
					}
				}
			} catch (IllegalArgumentException e) {
				// not a cookie header
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : jar.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		prefs.edit().putString(host, sb.toString()).commit();
	}

	/**
	 * Forgets every cookie.
	 */
	public void clear(Context context) {
		prefs.edit().clear().commit();
	}
}
