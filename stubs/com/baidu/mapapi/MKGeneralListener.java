/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): engine state listener. */
package com.baidu.mapapi;

public interface MKGeneralListener {
    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}
