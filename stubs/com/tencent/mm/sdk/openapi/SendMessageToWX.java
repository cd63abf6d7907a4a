/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): sharing a message to a chat (scene 0) or to
   Moments (scene 1), and WeChat's answer. */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
    private static final int TYPE = 2;

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        public Req() {
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }

    static class Resp extends BaseResp {
        Resp(String transaction, int errCode) {
            this.transaction = transaction;
            this.errCode = errCode;
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
