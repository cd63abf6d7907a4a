/* Stand-in for the AMap search SDK (com.amap.api.services.geocoder): reverse geocoding picks the nearest city of a
   small table kept here and answers on the main thread with rCode 0 (success, as the app checks). */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

/**
 * getFromLocationAsyn takes the CITIES row with the smallest squared distance, with longitude
 * scaled by the cosine of the query latitude, and posts the answer to the main looper, so the
 * listener set when the post runs is called.
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    /** province, city, latitude, longitude */
    private static final Object[][] CITIES = {
            {"北京市", "北京市", 39.9042, 116.4074}, {"上海市", "上海市", 31.2304, 121.4737},
            {"天津市", "天津市", 39.3434, 117.3616}, {"重庆市", "重庆市", 29.5630, 106.5516},
            {"广东省", "广州市", 23.1291, 113.2644}, {"广东省", "深圳市", 22.5431, 114.0579},
            {"浙江省", "杭州市", 30.2741, 120.1551}, {"江苏省", "南京市", 32.0603, 118.7969},
            {"四川省", "成都市", 30.5728, 104.0668}, {"湖北省", "武汉市", 30.5928, 114.3055},
            {"陕西省", "西安市", 34.3416, 108.9398}, {"辽宁省", "沈阳市", 41.8057, 123.4315},
            {"黑龙江省", "哈尔滨市", 45.8038, 126.5350}, {"湖南省", "长沙市", 28.2282, 112.9388},
            {"云南省", "昆明市", 24.8801, 102.8329}, {"福建省", "厦门市", 24.4798, 118.0894}};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener l) {
        listener = l;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] city : CITIES) {
            double dLat = (Double) city[2] - p.getLatitude();
            double dLon = ((Double) city[3] - p.getLongitude()) * Math.cos(Math.toRadians(p.getLatitude()));
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                nearest = city;
            }
        }
        String province = (String) nearest[0];
        String city = (String) nearest[1];
        final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(province, city,
                province.equals(city) ? city : province + city));
        handler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, 0);
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
