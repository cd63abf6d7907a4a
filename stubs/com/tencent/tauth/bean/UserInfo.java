/* Stand-in for QQ Connect's old API (com.tencent.tauth.bean): a QQ user's nickname and 100 px avatar URL. */
package com.tencent.tauth.bean;

public class UserInfo {
    private final String nickName;
    private final String icon100;

    public UserInfo(String nickName, String icon100) {
        this.nickName = nickName;
        this.icon100 = icon100;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIcon_100() {
        return icon100;
    }
}
