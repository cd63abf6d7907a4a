/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): listener for MKLocationManager fixes. */
package com.baidu.mapapi;

public interface LocationListener {
    void onLocationChanged(android.location.Location location);
}
