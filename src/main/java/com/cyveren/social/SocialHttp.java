package com.cyveren.social;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Blocking HTTP calls of the social helpers to their services' web APIs, and the parsing of the
 * parameters an OAuth redirect carries. Call off the UI thread.
 */
public class SocialHttp {
	private static final int TIMEOUT = 20000;

	/**
	 * The service host of the sign-in web endpoints (Renren, Tencent Weibo, Sina Weibo web OAuth):
	 * the system property social.signin.host, by default the sign-in stand-in on this machine.
	 */
	public static String host() {
		return System.getProperty("social.signin.host", "http://127.0.0.1:18767");
	}

	public static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The name=value pairs after '#' (or else '?') of a redirect URL, decoded.
	 */
	public static Map<String, String> redirectParams(String url) {
		Map<String, String> params = new HashMap<String, String>();
		if (url == null) {
			return params;
		}
		int start = url.indexOf('#') >= 0 ? url.indexOf('#') : url.indexOf('?');
		if (start < 0) {
			return params;
		}
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return params;
	}

	public static String get(String url) throws IOException {
		return read(open(url));
	}

	/**
	 * POSTs the pairs (name, value, name, value, ...) url-encoded.
	 */
	public static String post(String url, String... pairs) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
		}
		HttpURLConnection c = open(url);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			OutputStream out = c.getOutputStream();
			try {
				out.write(form.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			c.disconnect();
			throw e;
		}
		return read(c);
	}

	/**
	 * POSTs the pairs as multipart/form-data, with the file as the part fileField.
	 */
	public static String postFile(String url, String fileField, File file, String... pairs) throws IOException {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection c = open(url);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			OutputStream out = c.getOutputStream();
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1]
						+ "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			c.disconnect();
			throw e;
		}
		return read(c);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		return c;
	}

	private static String read(HttpURLConnection c) throws IOException {
		try {
			if (c.getResponseCode() >= 400) {
				throw new IOException("HTTP " + c.getResponseCode() + " from " + c.getURL());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
			copy(in, body);
			in.close();
			return body.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
