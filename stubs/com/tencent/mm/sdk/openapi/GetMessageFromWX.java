/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): WeChat asking the app for content, and the answer. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class GetMessageFromWX {
    private static final int TYPE = 3;

    public static class Req extends BaseReq {
        public Req(Bundle b) {
            transaction = b == null ? null : b.getString("_wxapi_basereq_transaction");
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public WXMediaMessage message;

        public Resp() {
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
