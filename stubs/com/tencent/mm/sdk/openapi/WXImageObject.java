/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): a shared image. */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public WXImageObject(Bitmap bmp) {
    }
}
