/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): location manager reporting one position from the
   system properties stub.location.lat / stub.location.lon (default 39.9087, 116.3975) on the main thread. */
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean setNotifyInternal(int a, int b) {
        return true;
    }

    public void requestLocationUpdates(final LocationListener l) {
        if (l == null || listeners.contains(l)) {
            return;
        }
        listeners.add(l);
        // One fix is posted for each registration and later moves never arrive, unlike the SDK,
        // which keeps reporting fixes until removeUpdates.
        handler.post(() -> {
            if (listeners.contains(l)) {
                Location fix = new Location("network");
                fix.setLatitude(Double.parseDouble(System.getProperty("stub.location.lat", "39.9087")));
                fix.setLongitude(Double.parseDouble(System.getProperty("stub.location.lon", "116.3975")));
                fix.setTime(System.currentTimeMillis());
                l.onLocationChanged(fix);
            }
        });
    }

    public void removeUpdates(LocationListener l) {
        listeners.remove(l);
    }

    void removeAll() {
        listeners.clear();
    }
}
