/* Stand-in for QQ Connect (com.tencent.tauth): outcome of a login or share. */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError e);

    void onCancel();
}
