/*
 * Runs three requests through the web API layer with Jobs.call and checks how each outcome reaches
 * the caller. A success fills a CheckCityBean. A failure answer from the server arrives as a
 * WebAPIException that carries the server's code and message. A host that cannot be reached
 * arrives as an IOException.
 */
package com.cyveren.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.Jobs;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.CheckCityBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** A signed form POST through CyverenProtocol, answered by the stand-in server (Jobs.call fails with what reached onException). */
@RunWith(RobolectricTestRunner.class)
public class CyverenProtocolTest {

	@Test
	public void successFillsBean() {
		Context context = Jobs.app();
		assertEquals("1", Jobs.call(WebAPI.getCheckCity(context, "北京市", "中国"), CheckCityBean.class).city_id);
	}

	@Test
	public void failEnvelopeGivesServersCodeAndMessage() {
		Context context = Jobs.app();
		AssertionError failed = assertThrows(AssertionError.class,
				() -> Jobs.call(CyverenWebAPI.getMobileRegistVerifyCode(context, "13800000001"), SimpleBean.class));
		// The cause keeps the error code and message from the server's answer unchanged.
		WebAPIException e = (WebAPIException) failed.getCause();
		assertEquals(10002, e.getErrorCode());
		assertEquals("该手机号已注册，请直接登录", e.getMessage());
	}

	@Test
	public void unreachableHostGivesIOException() {
		Context context = Jobs.app();
		String host = CyverenWebAPI.HOST;
		// Port 1 on loopback normally has nothing listening, so the connection fails before any
		// answer arrives.
		CyverenWebAPI.HOST = "http://127.0.0.1:1";
		try {
			AssertionError failed = assertThrows(AssertionError.class,
					() -> Jobs.call(WebAPI.getCheckCity(context, "北京市", "中国"), CheckCityBean.class));
			assertTrue(String.valueOf(failed.getCause()), failed.getCause() instanceof IOException);
		} finally {
			// HOST is static and shared by every later request in the run, so it is restored even
			// when the assertion throws.
			CyverenWebAPI.HOST = host;
		}
	}
}
