/* Stand-in for the Sina Weibo SDK v1 (com.weibo.net): outcome of authorize(). */
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(DialogError e);

    void onCancel();
}
