/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): an API handle that checks a message as WeChat
   would (a thumbnail must stay under 32 KB) and reports each sent message as shared, by starting the app's
   <package>.wxapi.WXEntryActivity with the response, as WeChat does once the user has shared. */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    static final String EXTRA_TRANSACTION = "_wxapi_resp_transaction";
    static final String EXTRA_ERR_CODE = "_wxapi_resp_errcode";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendMessageToWX.Req)) {
                    return false;
                }
                WXMediaMessage message = ((SendMessageToWX.Req) req).message;
                if (message == null || message.mediaObject == null
                        || (message.thumbData != null && message.thumbData.length > 32 * 1024)) {
                    return false;
                }
                Intent shared = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                shared.putExtra(EXTRA_TRANSACTION, req.transaction);
                shared.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                if (!(context instanceof Activity)) {
                    shared.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(shared);
                return true;
            }

            @Override
            public boolean sendResp(BaseResp resp) {
                return resp != null;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                handler.onResp(new SendMessageToWX.Resp(intent.getStringExtra(EXTRA_TRANSACTION),
                        intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)));
                return true;
            }
        };
    }
}
