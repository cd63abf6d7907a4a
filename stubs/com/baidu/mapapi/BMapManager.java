/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): the map engine manager; init always succeeds. */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private MKLocationManager locationManager;

    public BMapManager(Context context) {
    }

    public boolean init(String key, MKGeneralListener listener) {
        return true;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
        if (locationManager != null) {
            locationManager.removeAll();
        }
    }

    public MKLocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = new MKLocationManager();
        }
        return locationManager;
    }
}
