/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): a request to or from WeChat. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
