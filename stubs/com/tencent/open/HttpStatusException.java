/* Stand-in for QQ Connect (com.tencent.open): the server answered with an HTTP error status. */
package com.tencent.open;

public class HttpStatusException extends Exception {
    public HttpStatusException(String message) {
        super(message);
    }
}
