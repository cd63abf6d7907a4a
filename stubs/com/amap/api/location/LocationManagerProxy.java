/* Stand-in for the AMap location SDK (com.amap.api.location): reports one position, from the system properties
   stub.location.lat / stub.location.lon (default 39.9087, 116.3975), with the city the AMap geocoder stand-in finds
   for it, to each registered listener on the main thread. */
package com.amap.api.location;

import android.content.Context;
import android.os.Bundle;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Each requestLocationUpdates call registers the listener once and starts one reverse-geocode
 * lookup, whose answer becomes a single fix for that listener only, dropped if it was removed
 * meanwhile; minTime and minDistance are ignored, so no further fixes follow.
 */
public class LocationManagerProxy {
    private static LocationManagerProxy instance;
    private final Context context;
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

    private LocationManagerProxy(Context context) {
        this.context = context;
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy(context.getApplicationContext());
        }
        return instance;
    }

    public void requestLocationUpdates(final String provider, long minTime, float minDistance, final AMapLocationListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
        final double lat = Double.parseDouble(System.getProperty("stub.location.lat", "39.9087"));
        final double lon = Double.parseDouble(System.getProperty("stub.location.lon", "116.3975"));
        GeocodeSearch search = new GeocodeSearch(context);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                if (!listeners.contains(l)) {
                    return;
                }
                AMapLocation location = new AMapLocation(provider);
                location.setLatitude(lat);
                location.setLongitude(lon);
                location.setAccuracy(30);
                location.setTime(System.currentTimeMillis());
                Bundle extras = new Bundle();
                if (rCode == 0 && result != null) {
                    RegeocodeAddress address = result.getRegeocodeAddress();
                    location.setAddress(address.getProvince(), address.getCity(), address.getDistrict());
                    extras.putString("desc", address.getFormatAddress());
                }
                location.setExtras(extras);
                l.onLocationChanged(location);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(lat, lon), 200, GeocodeSearch.AMAP));
    }

    public void removeUpdates(AMapLocationListener l) {
        listeners.remove(l);
    }

    public void destory() {
        listeners.clear();
    }
}
