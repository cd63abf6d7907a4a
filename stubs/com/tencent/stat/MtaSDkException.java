/* Stand-in for Tencent MTA statistics (com.tencent.stat): the failure startStatService declares. */
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
