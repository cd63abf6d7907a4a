package com.cyveren.lib.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Timings of one request (ms); Protocol and ImageCacheProtocol add one per request and Analytics
 * collects them.
 */
public class HttpSpeedMonitor {
	public static final List<HttpSpeedMonitor> speedMonitors = Collections.synchronizedList(new ArrayList<HttpSpeedMonitor>());

	public long startTime, connectedTime, receivedTime, handleJSONTime;
	public String exception;
	public boolean success;
	public String netType;
	public String url;

	HttpSpeedMonitor(String url, String netType) {
		this.url = url;
		this.netType = netType;
		this.startTime = System.currentTimeMillis();
		speedMonitors.add(this);
	}
}
