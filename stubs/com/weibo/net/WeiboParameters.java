/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): ordered request parameters. */
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public WeiboParameters() {
    }

    public void add(String key, String value) {
        values.put(key, value);
    }

    String get(String key) {
        return values.get(key);
    }
}
