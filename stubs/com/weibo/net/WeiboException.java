/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): an error answer of the Weibo API. */
package com.weibo.net;

public class WeiboException extends Exception {
    public WeiboException() {
    }

    public WeiboException(String message) {
        super(message);
    }
}
