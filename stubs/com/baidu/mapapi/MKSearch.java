/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): search service. Reverse geocoding asks the AMap geocoder
   stand-in (nearest city of its table); a route search answers one straight leg from start to end. Results come
   on the main thread. */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class MKSearch {
    private static final int ERROR_NOT_FOUND = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKSearchListener listener;

    public MKSearch() {
    }

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return manager != null;
    }

    public int reverseGeocode(GeoPoint p) {
        GeocodeSearch search = new GeocodeSearch(null);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                if (listener == null) {
                    return;
                }
                if (rCode != 0 || result == null) {
                    listener.onGetAddrResult(null, ERROR_NOT_FOUND);
                    return;
                }
                MKAddrInfo info = new MKAddrInfo();
                info.strAddr = result.getRegeocodeAddress().getFormatAddress();
                info.addressComponents.city = result.getRegeocodeAddress().getCity();
                info.addressComponents.district = result.getRegeocodeAddress().getDistrict();
                // The street field gets the township here, not a street name as the SDK's address
                // component gives.
                info.addressComponents.street = result.getRegeocodeAddress().getTownship();
                info.addressComponents.streetNumber = result.getRegeocodeAddress().getStreetNumber();
                listener.onGetAddrResult(info, 0);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(p.getLatitudeE6() / 1e6, p.getLongitudeE6() / 1e6), 200, GeocodeSearch.AMAP));
        return 0;
    }

    public int drivingSearch(String startCity, final MKPlanNode start, String endCity, final MKPlanNode end) {
        // The city arguments are ignored. A node given only by name, with pt null, fails with -1
        // here, while the SDK can resolve a named node within its city.
        if (!routable(start, end)) {
            return -1;
        }
        handler.post(() -> listener.onGetDrivingRouteResult(new MKDrivingRouteResult(start, end), 0));
        return 0;
    }

    public int transitSearch(String city, final MKPlanNode start, final MKPlanNode end) {
        if (!routable(start, end)) {
            return -1;
        }
        handler.post(() -> listener.onGetTransitRouteResult(new MKTransitRouteResult(start, end), 0));
        return 0;
    }

    public int walkingSearch(String startCity, final MKPlanNode start, String endCity, final MKPlanNode end) {
        if (!routable(start, end)) {
            return -1;
        }
        handler.post(() -> listener.onGetWalkingRouteResult(new MKWalkingRouteResult(start, end), 0));
        return 0;
    }

    private boolean routable(MKPlanNode start, MKPlanNode end) {
        return listener != null && start != null && end != null && start.pt != null && end.pt != null;
    }
}
