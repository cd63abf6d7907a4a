/* Stand-in for QQ Connect (com.tencent.tauth): why a login or share failed. */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;
}
