/*
 * Runs one HTTP request over HttpURLConnection, either on a shared pool of daemon threads through
 * start() or on the caller's thread through request(). Headers come from the Callback, the host's
 * stored cookie is attached, and Set-Cookie replies are merged back through CookieManager before
 * the status is checked. The body is read in 8 KB chunks, each handed to the callback as a new
 * array. canceled and connection are volatile, so cancel() from another thread can stop the read
 * loop and disconnect.
 */
package com.cyveren.lib.net;

import com.cyveren.lib.util.Logger;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One HTTP request run on a worker thread, reporting each step to its Callback: onStart,
 * onConnect, onWrite (POST), onProgress per chunk read, then exactly one of onFinished and
 * onException. After cancel() no further step is reported.
 */
public class Http {
	/**
	 * A cached pool creates threads on demand and reuses idle ones; daemon threads don't keep the
	 * JVM from exiting.
	 */
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "cyveren-http");
			t.setDaemon(true);
			return t;
		}
	});

	private final Callback callback;
	private final String method;
	private volatile boolean canceled;
	private volatile HttpURLConnection connection;

	public Http(Callback callback) {
		this(callback, "GET");
	}

	public Http(Callback callback, String method) {
		this.callback = callback;
		this.method = method;
	}

	/**
	 * Returns at once; the request runs on a worker thread.
	 */
	public void start() {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				request();
			}
		});
	}

	/**
	 * Aborts the connection; no callback follows.
	 */
	public void cancel() {
		canceled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	/**
	 * Runs the request on the calling thread.
	 */
	void request() {
		// Set just before onFinished, so an exception thrown from it is only logged and never
		// becomes a second, onException, report.
		boolean finished = false;
		HttpURLConnection c = null;
		try {
			if (canceled)
				return;
			callback.onStart();
			URL url = new URL(callback.getUrl());
			c = (HttpURLConnection) url.openConnection();
			// Published before connecting, so cancel() can disconnect even while a connect or read
			// is blocked.
			connection = c;
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setRequestMethod(method);
			Param header = callback.getHeader();
			if (header != null) {
				for (NameValuePair p : header.toList()) {
					if (p.getName() != null && p.getValue() != null) {
						c.setRequestProperty(p.getName(), p.getValue());
					}
				}
			}
			CookieManager cookies = new CookieManager(callback.getContext());
			String cookie = cookies.getCookie(url.getHost());
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if ("POST".equals(method)) {
				c.setDoOutput(true);
				// For POST, getOutputStream opens the connection, so onConnect follows it and the
				// body is written before the response is read.
				OutputStream os = c.getOutputStream();
				callback.onConnect();
				callback.onWrite(os);
				os.close();
			} else {
				c.connect();
				callback.onConnect();
			}
			int code = c.getResponseCode();
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				// Runs before the status check, so cookies are kept even from an error reply.
				if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
					cookies.saveCookies(url.getHost(), h.getValue());
				}
			}
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + url);
			}
			int length = c.getContentLength();
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[8192];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (canceled)
					return;
				total += n;
				byte[] chunk = new byte[n];
				System.arraycopy(buffer, 0, chunk, 0, n);
				// Example: length 20000 with total 8192 gives 40. An unknown length (-1) or zero
				// gives -1. total is a long, so total * 100 doesn't overflow.
				callback.onProgress(chunk, length > 0 ? (int) (total * 100 / length) : -1);
			}
			in.close();
			if (canceled)
				return;
			finished = true;
			callback.onFinished();
		} catch (Exception e) {
			if (finished) {
				Logger.w(e);
			} else if (!canceled) {
				callback.onException(e);
			}
		} finally {
			// Cleared before disconnecting, so a later cancel() won't touch a finished connection.
			connection = null;
			if (c != null) {
				c.disconnect();
			}
		}
	}
}
