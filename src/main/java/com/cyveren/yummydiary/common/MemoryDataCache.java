package com.cyveren.yummydiary.common;

import java.util.HashMap;

/**
 * Values kept in memory for the life of the process, e.g. the share choices of a diary while it
 * uploads ("share_diary_" + local id).
 */
public class MemoryDataCache {
	private static final HashMap<String, Object> data = new HashMap<String, Object>();

	public static synchronized void setData(String key, Object value) {
		data.put(key, value);
	}
}
