package com.cyveren.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.Jobs;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.CheckCityBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A signed form POST through CyverenProtocol, answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CyverenProtocolTest {

	/** Starts the request and waits (bounded) for what reaches the listener: a bean or an exception. */
	private static Object send(Protocol protocol, Class<? extends Bean> type) throws InterruptedException {
		final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
		protocol.startTrans(new Protocol.OnJsonProtocolResult(type) {
			@Override
			public void onResult(Bean bean) {
				result.add(bean);
			}

			@Override
			public void onException(Exception e) {
				result.add(e);
			}
		});
		Object o = result.poll(10, TimeUnit.SECONDS);
		assertTrue("no answer", o != null);
		return o;
	}

	@Test
	public void successFillsBean() throws Exception {
		Context context = Jobs.app();
		Object o = send(WebAPI.getCheckCity(context, "北京市", "中国"), CheckCityBean.class);
		assertEquals("1", ((CheckCityBean) o).city_id);
	}

	@Test
	public void failEnvelopeGivesServersCodeAndMessage() throws Exception {
		Context context = Jobs.app();
		Object o = send(CyverenWebAPI.getMobileRegistVerifyCode(context, "13800000001"), SimpleBean.class);
		assertEquals(10002, ((WebAPIException) o).getErrorCode());
		assertEquals("该手机号已注册，请直接登录", ((WebAPIException) o).getMessage());
	}

	@Test
	public void unreachableHostGivesIOException() throws Exception {
		Context context = Jobs.app();
		String host = CyverenWebAPI.HOST;
		CyverenWebAPI.HOST = "http://127.0.0.1:1";
		try {
			Object o = send(WebAPI.getCheckCity(context, "北京市", "中国"), CheckCityBean.class);
			assertTrue(String.valueOf(o), o instanceof IOException);
		} finally {
			CyverenWebAPI.HOST = host;
		}
	}
}
