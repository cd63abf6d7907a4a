/* Stand-in for QQ Connect's old API (com.tencent.tauth.bean): the open id a token belongs to. */
package com.tencent.tauth.bean;

public class OpenId {
    private final String openId;

    public OpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
