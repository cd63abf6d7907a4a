package com.cyveren.lib.net;

import android.content.Context;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * One web API request. startTrans sends it on a worker thread (headers from the header Param,
 * body from onCallbackWrite), parses the reply into a new bean of the listener's class with
 * Bean.parse, and calls the listener on that worker thread: onResult with the bean, or
 * onException with the IOException of a network failure, the WebAPIException of a "fail" reply,
 * or any other parse error. Nothing is delivered after cancel().
 * <p>
 * With cacheLevel > 0 each parsed bean is also stored on disk under getCacheKey();
 * getCacheByDisk reads it back, and a request with focusUpdate false answers from it when the
 * network fails.
 */
public class Protocol {
	protected Context context;

	private String url;
	private Param param;
	private Param header;
	private boolean focusUpdate;
	private int cacheLevel;

	private volatile boolean canceled;
	private Http http;
	private OnJsonProtocolResult listener;
	private Exception callbackException;

	/**
	 * Builds the request; nothing is sent until startTrans.
	 */
	public Protocol(Context context, String url, Param param, Param header, boolean focusUpdate, int cacheLevel) {
		this.context = context;
		this.url = url;
		this.param = param;
		this.header = header;
		this.focusUpdate = focusUpdate;
		this.cacheLevel = cacheLevel;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The live body parameters.
	 */
	public Param getParam() {
		return param;
	}

	public String getCacheKey() {
		return Tools.MD5encode(url + param.toAscString());
	}

	protected String getCallbackRequestMethod() {
		return "GET";
	}

	protected String getContentType() {
		return "application/x-www-form-urlencoded; charset=utf-8";
	}

	/**
	 * Writes the request body; by default the parameters as "k=v&k=v", each value URL-encoded.
	 */
	protected void onCallbackWrite(OutputStream os) {
		try {
			Param encoded = new Param();
			for (NameValuePair pair : param.toList()) {
				encoded.append(pair.getName(), URLEncoder.encode(pair.getValue(), "utf-8"));
			}
			os.write(encoded.toString().getBytes("utf-8"));
		} catch (IOException e) {
			onCallbackException(e);
		}
	}

	/**
	 * Aborts the request while it is being written; e is what the listener gets.
	 */
	protected void onCallbackException(Exception e) {
		callbackException = e;
	}

	/**
	 * Delivers a failure to the listener; subclasses may add to it.
	 */
	protected void onException(Exception e) {
		if (canceled || listener == null)
			return;
		try {
			listener.onException(e);
		} catch (Exception ex) {
			Logger.w(ex);
		}
	}

	public void startTrans(OnJsonProtocolResult listener) {
		this.listener = listener;
		final HttpSpeedMonitor monitor = new HttpSpeedMonitor(url, Device.getInstance(context).getNetType(context));
		final String method = getCallbackRequestMethod();
		http = new Http(new Callback() {
			private ByteArrayOutputStream body = new ByteArrayOutputStream();

			@Override
			public Context getContext() {
				return context;
			}

			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public Param getHeader() {
				Param p = new Param().append(header);
				if ("POST".equals(method)) {
					p.append("Content-Type", getContentType());
				}
				return p;
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onConnect() {
				monitor.connectedTime = System.currentTimeMillis();
			}

			@Override
			public void onWrite(OutputStream os) {
				onCallbackWrite(os);
				if (callbackException != null) {
					throw new IllegalStateException(callbackException);
				}
			}

			@Override
			public void onProgress(byte[] buffer, int progress) {
				body.write(buffer, 0, buffer.length);
			}

			@Override
			public void onFinished() {
				monitor.receivedTime = System.currentTimeMillis();
				Bean bean;
				try {
					bean = Protocol.this.listener.beanClass.newInstance();
					bean.parse(body.toString("utf-8"));
				} catch (Exception e) {
					fail(monitor, e);
					return;
				}
				monitor.handleJSONTime = System.currentTimeMillis();
				monitor.success = true;
				if (cacheLevel > 0) {
					saveCache(bean);
				}
				deliver(bean);
			}

			@Override
			public void onException(Exception e) {
				fail(monitor, callbackException != null ? callbackException : e);
			}
		}, method);
		http.start();
	}

	private void fail(HttpSpeedMonitor monitor, Exception e) {
		monitor.exception = e.toString();
		if (canceled)
			return;
		if (!focusUpdate && cacheLevel > 0 && e instanceof IOException) {
			Bean cached = getCacheByDisk();
			if (cached != null) {
				deliver(cached);
				return;
			}
		}
		onException(e);
	}

	private void deliver(Bean bean) {
		if (canceled)
			return;
		try {
			listener.onResult(bean);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Stops the request; no callback arrives after this.
	 */
	public void cancel() {
		canceled = true;
		if (http != null) {
			http.cancel();
		}
	}

	private File getCacheFile() {
		return new File(new File(context.getCacheDir(), "protocol"), getCacheKey());
	}

	private void saveCache(Bean bean) {
		File f = getCacheFile();
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(bean.toByteArray());
			out.close();
		} catch (IOException e) {
			Logger.w(e);
		}
	}

	/**
	 * The bean last stored for this request, or null.
	 */
	public Bean getCacheByDisk() {
		File f = getCacheFile();
		if (!f.exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				return (Bean) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.w(e);
			return null;
		}
	}

	/**
	 * Receives the result of startTrans on the request's worker thread; beanClass is the bean
	 * the reply is parsed into.
	 */
	public static abstract class OnJsonProtocolResult {
		private Class<? extends Bean> beanClass;

		public OnJsonProtocolResult(Class<? extends Bean> beanClass) {
			this.beanClass = beanClass;
		}

		public abstract void onResult(Bean bean);

		public abstract void onException(Exception e);
	}
}
