/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): OAuth 2 signing (the access token). */
package com.weibo.net;

public class Oauth2AccessTokenHeader extends HttpHeaderFactory {
    public Oauth2AccessTokenHeader() {
    }
}
