/*
 * Requests a mobile registration verification code from the web API for one stored number and
 * reports the outcome to an optional listener. The constructor captures context, number and
 * listener, and getVerifyCode starts the request. The result callback calls onSuccess whatever the
 * returned bean holds, while the exception callback calls onFailed with the error.
 */
package com.cyveren.yummydiary.common;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import java.io.Serializable;

public class MobileRegistVerifyCode implements Serializable {

	private static final long serialVersionUID = -876346185647583204L;
	private Context context;
	private String mobile;
	private VerifyCodeListener verifyCodeListener;

	public MobileRegistVerifyCode(Context context, String mobile, VerifyCodeListener verifyCodeListener) {
		this.context = context;
		this.mobile = mobile;
		this.verifyCodeListener = verifyCodeListener;
	}

	@SuppressWarnings("unchecked")
	public void getVerifyCode() {
		Protocol p = CyverenWebAPI.getMobileRegistVerifyCode(context, mobile);
		p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean o) {
				// A null listener is skipped, and any exception the listener throws is caught here
				// so it does not leave the protocol callback.
				try {
					if (verifyCodeListener != null) {
						verifyCodeListener.onSuccess();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					if (verifyCodeListener != null) {
						verifyCodeListener.onFailed(e);
					}
				} catch (Exception e1) {
				}
			}
		});
	}

	public interface VerifyCodeListener {
		void onSuccess();

		void onFailed(Exception e);
	}

}
