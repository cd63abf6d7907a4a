/* Stand-in for QQ Connect (com.tencent.open): no network. */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
