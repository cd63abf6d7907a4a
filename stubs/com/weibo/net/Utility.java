/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): SDK-wide settings; the stand-in signs every request with the access token. */
package com.weibo.net;

public class Utility {
    public static void setAuthorization(HttpHeaderFactory h) {
    }
}
