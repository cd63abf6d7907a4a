/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): how requests are signed. */
package com.weibo.net;

public abstract class HttpHeaderFactory {
}
