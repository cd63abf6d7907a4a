/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): an access token and when it expires (ms since the epoch). */
package com.weibo.net;

public class Token {
    private final String token;
    private long expiresTime;

    public Token(String token, String secret) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
