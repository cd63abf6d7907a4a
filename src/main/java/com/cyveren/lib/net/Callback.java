package com.cyveren.lib.net;

import android.content.Context;

import java.io.OutputStream;

/**
 * The steps of one Http request, called on its worker thread.
 */
public interface Callback {
	Context getContext();

	String getUrl();

	/**
	 * Request headers; may be null.
	 */
	Param getHeader();

	void onStart();

	void onConnect();

	/**
	 * Writes the request body (POST only).
	 */
	void onWrite(OutputStream os);

	/**
	 * buffer holds exactly the bytes just read; progress is the percent read so far, or -1 when
	 * the length is unknown.
	 */
	void onProgress(byte[] buffer, int progress);

	void onFinished();

	void onException(Exception e);
}
