/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): the authorization page failed to load. */
package com.weibo.net;

public class DialogError extends Throwable {
}
