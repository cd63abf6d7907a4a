/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): a message with a web page or image inside. */
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {
    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject obj) {
        mediaObject = obj;
    }

    public interface IMediaObject {
    }
}
