/* Stand-in for the AMap location SDK (com.amap.api.location): receives AMap fixes. */
package com.amap.api.location;

public interface AMapLocationListener extends android.location.LocationListener {
    void onLocationChanged(AMapLocation location);
}
