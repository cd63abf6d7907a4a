/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): talks to WeChat. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean sendReq(BaseReq req);

    boolean sendResp(BaseResp resp);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
