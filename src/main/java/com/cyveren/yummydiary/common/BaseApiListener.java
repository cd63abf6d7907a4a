/*
 * Adapts a Tencent open-API IRequestListener to an IUiListener. A completed request passes its
 * JSON response through unchanged. Every failure callback, whatever its exception, becomes onError
 * with a null argument, and the state object is never forwarded.
 */
package com.cyveren.yummydiary.common;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApiListener implements IRequestListener {
	private IUiListener mIUiListener;

	public BaseApiListener(IUiListener iUiListener) {
		mIUiListener = iUiListener;
	}

	@Override
	public void onComplete(org.json.JSONObject response, Object state) {
		mIUiListener.onComplete(response);

	}

	@Override
	public void onIOException(IOException e, Object state) {
		// Since no failure method passes its exception on, a receiver of onError cannot tell which
		// kind of failure occurred.
		mIUiListener.onError(null);

	}

	@Override
	public void onMalformedURLException(MalformedURLException e,
			Object state) {
		mIUiListener.onError(null);

	}

	@Override
	public void onJSONException(JSONException e, Object state) {
		mIUiListener.onError(null);

	}

	@Override
	public void onConnectTimeoutException(ConnectTimeoutException e,
			Object state) {
		mIUiListener.onError(null);

	}

	@Override
	public void onSocketTimeoutException(SocketTimeoutException e,
			Object state) {
		mIUiListener.onError(null);

	}

	@Override
	public void onUnknowException(Exception e, Object state) {
		mIUiListener.onError(null);

	}

	@Override
	public void onHttpStatusException(HttpStatusException e, Object state) {
		mIUiListener.onError(null);

	}

	@Override
	public void onNetworkUnavailableException(
			NetworkUnavailableException e, Object state) {
		mIUiListener.onError(null);

	}

}
