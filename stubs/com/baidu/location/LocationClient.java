/* Stand-in for the Baidu location SDK (com.baidu.location): once started, each requestLocation reports one network
   fix from the system properties stub.location.lat / stub.location.lon (default 39.9087, 116.3975) to the
   registered listeners on the main thread. It knows no address (city and address are null). */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener l) {
        listeners.add(l);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public int requestLocation() {
        if (!started) {
            return 1;
        }
        final BDLocation fix = new BDLocation(BDLocation.TypeNetWorkLocation,
                Double.parseDouble(System.getProperty("stub.location.lat", "39.9087")),
                Double.parseDouble(System.getProperty("stub.location.lon", "116.3975")));
        handler.post(() -> {
            if (started) {
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                    l.onReceiveLocation(fix);
                }
            }
        });
        return 0;
    }
}
