/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): "my location" layer; it draws nothing. */
package com.baidu.mapapi;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        return true;
    }

    public void disableMyLocation() {
    }

    public boolean enableCompass() {
        return true;
    }

    public void disableCompass() {
    }
}
