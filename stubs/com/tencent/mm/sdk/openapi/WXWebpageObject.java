/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): a shared web page. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject() {
    }
}
