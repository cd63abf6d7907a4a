/* Stand-in for QQ Connect's old API (com.tencent.tauth.http): outcome of a TencentOpenAPI call. */
package com.tencent.tauth.http;

public interface Callback {
    void onSuccess(Object obj);

    void onFail(int ret, String msg);
}
