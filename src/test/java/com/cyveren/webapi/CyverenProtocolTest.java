package com.cyveren.webapi;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyveren.yummydiary.Jobs;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.CheckCityBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** A request CyverenProtocol can't deliver reaches its listener as an IOException (a network error, not a server's message). */
@RunWith(RobolectricTestRunner.class)
public class CyverenProtocolTest {

	@Test
	public void unreachableHostGivesIOException() {
		Context context = Jobs.app();
		String host = CyverenWebAPI.HOST;
		CyverenWebAPI.HOST = "http://127.0.0.1:1";
		try {
			AssertionError failed = assertThrows(AssertionError.class,
					() -> Jobs.call(WebAPI.getCheckCity(context, "北京市", "中国"), CheckCityBean.class));
			assertTrue(String.valueOf(failed.getCause()), failed.getCause() instanceof IOException);
		} finally {
			CyverenWebAPI.HOST = host;
		}
	}
}
