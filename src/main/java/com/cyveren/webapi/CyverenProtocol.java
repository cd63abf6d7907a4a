/*
 * Builds signed POST requests on top of Protocol: getCallbackPostParam signs the parameters
 * through ProtocolHelper.signParam, URL-encodes each value and hands the UTF-8 bytes to
 * onCallbackWrite. getCacheKey hashes the URL with the parameters minus the per-request signing
 * fields, and onException reports failures except for a few polling-style endpoints.
 */
package com.cyveren.webapi;

import android.content.Context;

import com.cyveren.lib.analytics.ErrorLog;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * 网络基类
 *
 */
public class CyverenProtocol extends Protocol {

	public CyverenProtocol(Context context, String url, Param param, Param header, boolean focusUpdate, int cacheLevel) {
		super(context, url, param, header, focusUpdate, cacheLevel);
	}

	@Override
	public String getCacheKey() {
		Param p = new Param();
		p.append(getParam());
		// sign_ran is random on every signing and code depends on it, so both are dropped to keep
		// the key the same for repeated requests with the same parameters.
		p.remove("sign_ran");
		p.remove("code");
		return Tools.MD5encode(getUrl() + p.toAscString());
	}

	@Override
	protected String getCallbackRequestMethod() {
		return "POST";
	}

	@Override
	protected void onCallbackWrite(OutputStream os) {
		byte[] d = getCallbackPostParam();
		// A null body means building it failed and was already reported through
		// onCallbackException, so nothing is written.
		if (d == null) {
			return;
		}
		try {
			os.write(d);
		} catch (IOException e) {
			Logger.w(e);
		}
	}

	protected byte[] getCallbackPostParam() {

		Param p = null;
		byte[] d = null;
		try {
			p = getParam();
			ProtocolHelper.signParam(getUrl(),p);
			Param nParam = new Param();
			ArrayList<NameValuePair> mp = p.toList();
			for (int i = 0; i < mp.size(); i++) {
				String v = mp.get(i).getValue();
				String k = mp.get(i).getName();
				// Encoding happens after signing, so the signature covers the raw values.
				nParam.append(k, URLEncoder.encode(v));
			}
			d = nParam.toString().getBytes("utf-8");
		} catch (Exception e) {
			Logger.w(e);
			onCallbackException(new IllegalArgumentException("Get post param error !"));
		}
		return d;
	}

	@Override
	protected void onException(Exception e) {
		if (getUrl().contains("/user/unreadmsg") || getUrl().contains("app/broadcast") || getUrl().contains("/app/log")  || getUrl().contains("/app/push") ) {

		} else {
			ErrorLog.upload(context, getUrl(), e);
		}
		super.onException(e);
	}
}
