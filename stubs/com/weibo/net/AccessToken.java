/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): a token as authorization returns it. */
package com.weibo.net;

public class AccessToken extends Token {
    public AccessToken(String token, String secret) {
        super(token, secret);
    }

    /** expiresIn: seconds from now, as authorization reports it. */
    public void setExpiresTime(String expiresIn) {
        setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
    }
}
