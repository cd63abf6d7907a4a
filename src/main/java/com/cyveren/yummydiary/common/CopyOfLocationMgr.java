/*
 * Finds the device position and its city and broadcasts each result to registered observers. One
 * manager instance owns a single LocationCacheBean, and the nested locators write into that same
 * object. requestLocation hands off to BaiduLocation, which either replays a fresh cache or starts
 * the Baidu location client. It fills the cache from the client's callback and falls back to an
 * MKSearch reverse geocode when the fix has no city. Observers hear about a position first, then
 * about an address or a failure. checkUserCity later stores a server-side city id and announces
 * the address again. GoogleLocation is a second locator that uses the platform network provider, a
 * cell and Wi‑Fi position request and an HTTP geocoder, writing into the same cache.
 */
package com.cyveren.yummydiary.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.cyveren.lib.net.Callback;
import com.cyveren.lib.net.Http;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.AddressComponents;
import com.cyveren.yummydiary.bean.CheckCityBean;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in the single instance, but the observer list is static, so observers can register
 * before getInstance is ever called.
 */
public class CopyOfLocationMgr {

    private static CopyOfLocationMgr instance;

    private Context context;

    /**
     * Every dispatch method iterates over a copy of this list, so an observer that registers or
     * unregisters inside its own callback does not disturb the loop in progress; the change
     * applies from the next event.
     */
    private static ArrayList<LocationObserver> observers = new ArrayList<CopyOfLocationMgr.LocationObserver>();

    /**
     * Null and duplicate observers are ignored (contains uses equals), so each observer is called
     * at most once per event.
     */
    public static synchronized void regist(LocationObserver ob) {
        if (ob != null && !observers.contains(ob)) {
            observers.add(ob);
        }
    }

    public static synchronized void unregist(LocationObserver ob) {
        if (ob != null && observers.contains(ob)) {
            observers.remove(ob);
        }
    }

    /**
     * The one cache this class shares: BaiduLocation and GoogleLocation keep a reference to this
     * same object rather than a copy, so callers of getCache see every later write.
     */
    private LocationCacheBean cache = new LocationCacheBean();

    public LocationCacheBean getCache() {
        return cache;
    }

    /**
     * Must stay declared after cache. Field initializers run in order, and the BaiduLocation
     * constructor reads mgr.cache, which would still be null if this line came first.
     */
    private BaiduLocation baiduLocation = new BaiduLocation(this);

    private CopyOfLocationMgr() {
    }

    public static CopyOfLocationMgr getInstance() {
        if (instance == null) {
            instance = new CopyOfLocationMgr();
        }
        return instance;
    }

    /**
     * The stored context is what the locators' reverseGeocode methods read later. forceRequest
     * true skips the cache freshness check and always asks for a new fix.
     */
    public synchronized void requestLocation(Context context, boolean forceRequest) {
        this.context = context;
        baiduLocation.requestLocation(context, forceRequest);
    }

    /**
     * Delivers a new position to observers in registration order. It is called before any address
     * is known, so cityName and address may still hold values from an earlier fix.
     */
    private synchronized void locationChanged(LocationCacheBean cache) {
        ArrayList<LocationObserver> obs = new ArrayList<CopyOfLocationMgr.LocationObserver>();
        obs.addAll(observers);
        int size = obs.size();
        for (int i = 0; i < size; i++) {
            obs.get(i).onLocationChanged(cache);
        }
    }

    private synchronized void locationFailed() {
        ArrayList<LocationObserver> obs = new ArrayList<CopyOfLocationMgr.LocationObserver>();
        obs.addAll(observers);
        int size = obs.size();
        for (int i = 0; i < size; i++) {
            obs.get(i).onLocationFailed();
        }
    }

    /**
     * Address lookup failed; observers may already have received onLocationChanged for the same
     * request.
     */
    private void reserveGeoFailed() {
        ArrayList<LocationObserver> obs = new ArrayList<CopyOfLocationMgr.LocationObserver>();
        obs.addAll(observers);
        int size = obs.size();
        for (int i = 0; i < size; i++) {
            obs.get(i).onGetAddressFailed();
        }
    }

    /**
     * Observers receive the shared cache itself, not a snapshot, so they see cityId as it is at
     * that moment. A later checkUserCity result calls this again with the updated id.
     */
    private void reserveGeoSuccess(LocationCacheBean cache) {
        Logger.e("*****=====-reserveGeoSuccess()  cache : " + cache.address + ", " + cache.lat);
        ArrayList<LocationObserver> obs = new ArrayList<CopyOfLocationMgr.LocationObserver>();
        obs.addAll(observers);
        int size = obs.size();
        for (int i = 0; i < size; i++) {
            obs.get(i).onGetAddress(cache);
        }
    }

    /**
     * Looks up the address for any coordinates through BaiduLocation. The result lands in the
     * shared cache and reaches observers through onGetAddress or onGetAddressFailed.
     */
    public void reverseGeocode(double lat, double lon) {
        baiduLocation.reverseGeocode(lat, lon);
    }

    /**
     * The last known position and address. cityId holds "1" until a server city check replaces it.
     */
    public static class LocationCacheBean extends Bean {
        private static final long serialVersionUID = -1216967987698640736L;
        public String cityId = "1";
        public String cityName;
        public String address;
        public String formatAddress;
        public long lastUpdate;
        public double lat;
        public double lon;

        /**
         * Copies this bean's fields into the argument, so the argument is the target, not the
         * source. lastUpdate is not copied, and the target keeps its own timestamp.
         */
        public void clone(CopyOfLocationMgr.LocationCacheBean bean) {
            bean.lat = lat;
            bean.lon = lon;
            bean.cityId = cityId;
            bean.cityName = cityName;
            bean.address = address;
            bean.formatAddress = formatAddress;
        }

        /**
         * The cache is stale when either coordinate is exactly 0, the city name is empty, or more
         * than 300000 ms have passed since lastUpdate. For example, with coordinates and city set
         * and lastUpdate at t, a check at t+300000 returns false and one at t+300001 returns true.
         * A new bean, with lastUpdate 0 and zero coordinates, is always expired.
         */
        public boolean expired() {
            return lat == 0 || lon == 0 || Tools.isEmptyString(cityName)
                    || System.currentTimeMillis() - lastUpdate > (5 * 60 * 1000);
        }

        @Override
        public String toString() {
            return "address : " + address + "\n" + "cityname : " + cityName + " cityId: " + cityId + " lat: " + lat
                    + " lon: " + lon;
        }
    }

    /**
     * Asks the app server for the id of this city and country. On a result it stores the id in
     * cache.cityId and sends onGetAddress again, so observers can get two address events for one
     * fix, the second carrying the server id. An exception is ignored and leaves the previous
     * cityId in place.
     */
    private void checkUserCity(String city, String country) {
        WebAPI.getCheckCity(App.app.getApplicationContext(), city, country).startTrans(
                new Protocol.OnJsonProtocolResult(CheckCityBean.class) {

                    @Override
                    public void onResult(Bean o) {
                        CheckCityBean ccb = (CheckCityBean)o;
                        cache.cityId = ccb.city_id;
                        reserveGeoSuccess(cache);
                    }

                    @Override
                    public void onException(Exception e) {
                    }
                });
    }

    /**
     * Each request reports a position first: onLocationChanged or onLocationFailed. If a position
     * arrives, an address stage follows with onGetAddress or onGetAddressFailed. A fresh cache
     * replays onLocationChanged and then onGetAddress at once.
     */
    public static interface LocationObserver {
        public void onLocationChanged(LocationCacheBean bean);

        public void onLocationFailed();

        public void onGetAddress(LocationCacheBean bean);

        public void onGetAddressFailed();
    }

    /**
     * Asks the platform network provider for a fix, then resolves the city with an HTTP geocoding
     * request and the app server's city check. The isWoking flag blocks overlapping requests until
     * one of these stages ends.
     */
    private static class GoogleLocation {
        private CopyOfLocationMgr locationMgr;

        private Context context;

        private LocationCacheBean cache;

        private GoogleLocation(CopyOfLocationMgr mgr) {
            locationMgr = mgr;
            cache = mgr.cache;
        }

        private boolean autoUpdated;

        /**
         * With a fresh cache and autoUpdated false, it replays the cached fix and address at once.
         * Otherwise only one request runs at a time. isWoking is set before any work, a second
         * call while it is set returns silently, and the flag is cleared on the failure paths and
         * when the geocode stage ends.
         */
        public synchronized void requestLocation(Context context, boolean autoUpdated) {
            if (autoUpdated || cache == null || cache.expired()) {
                if (isWoking) {
                    return;
                } else {
                    isWoking = true;
                }
                this.context = context;
                this.autoUpdated = autoUpdated;
                if (locationManager == null) {
                    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                }
                ConnectivityManager cm = (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // With no active network neither the provider nor the geocoder can answer, so
                // failure is reported at once and the busy flag is released.
                if (netInfo == null) {
                    locationMgr.locationFailed();
                    isWoking = false;
                } else {
                    Logger.e("启动搜索");
                    // Asks for updates every 10000 ms with no minimum distance. The listener stays
                    // registered until removeListener runs, so each new fix starts another reverse
                    // geocode.
                    locationManager.requestLocationUpdates("network", 10000, 0, listener);
                }
            } else {
                locationMgr.locationChanged(cache);
                locationMgr.reserveGeoSuccess(cache);
            }
        }

        private LocationManager locationManager;

        private android.location.LocationListener listener = new android.location.LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            // Each fix overwrites the shared coordinates before they are checked; a latitude or
            // longitude of exactly 0 counts as no fix.
            @Override
            public void onLocationChanged(Location location) {
                Logger.e("onLocationChanged : " + location.getLatitude() + "  " + location.getLongitude());
                cache.lat = location.getLatitude();
                cache.lon = location.getLongitude();
                if (cache.lat == 0 || cache.lon == 0) {
                    locationMgr.locationFailed();
                    isWoking = false;
                } else {
                    locationMgr.locationChanged(cache);
                    reverseGeocode(cache.lat, cache.lon);
                }
            }
        };

        private boolean isWoking;

        private void removeListener() {
            if (locationManager != null && listener != null) {
                locationManager.removeUpdates(listener);
            }
        }

        /**
         * Builds a JSON request from the serving GSM cell and up to three of the strongest Wi‑Fi
         * access points, posts it to a location service, and stores the latitude and longitude it
         * returns. Missing cell or Wi‑Fi data is logged and skipped. Every other failure,
         * including network and parse errors, reaches the outer catch and ends in locationFailed.
         */
        @SuppressWarnings("deprecation")
        private void baseStationLocation() {
            try {
                List<ScanResult> scanResult = null;
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.isWifiEnabled()) {
                    // startScan runs asynchronously, so getScanResults returns the latest
                    // completed scan, which may be older than this call.
                    wifiManager.startScan();
                    scanResult = wifiManager.getScanResults();
                    if (scanResult != null && !scanResult.isEmpty()) {
                        // Sorting by signal level, strongest first, lets the loop below take the
                        // best three access points.
                        sortScanResult(scanResult, 0, scanResult.size() - 1);
                    }
                }

                JSONObject holder = new JSONObject();
                holder.put("version", "1.1.0");
                holder.put("host", "maps.google.com");
                holder.put("address_language", "zh_CN");
                holder.put("request_address", true);

                JSONArray cellIdArray = new JSONArray();
                try {
                    TelephonyManager tm = (TelephonyManager)context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // The cast expects a GSM cell. On another network type, or with no cell, the
                    // cast or getCid throws, and the request goes out without cell_towers.
                    GsmCellLocation gcl = (GsmCellLocation)tm.getCellLocation();

                    int cid = gcl.getCid();
                    int lac = gcl.getLac();
                    // The operator string starts with the three-digit country code followed by the
                    // network code. For example, "12345" gives mcc 123 and mnc 45. A string
                    // shorter than five characters throws here and drops the cell entry.
                    int mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
                    int mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));

                    JSONObject data = new JSONObject();
                    data.put("cell_id", cid);
                    data.put("location_area_code", lac);
                    data.put("mobile_country_code", mcc);
                    data.put("mobile_network_code", mnc);
                    cellIdArray.put(data);

                    holder.put("cell_towers", cellIdArray);
                } catch (Exception e) {
                    Logger.w(e);
                }

                JSONArray wifiArray = new JSONArray();
                if (scanResult != null && !scanResult.isEmpty()) {
                    try {
                        int size;
                        // At most three access points are sent, taken from the front of the sorted
                        // list.
                        if (scanResult.size() > 3) {
                            size = 3;
                        } else {
                            size = scanResult.size();
                        }
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = new JSONObject();
                            obj.put("mac_address", scanResult.get(i).BSSID);
                            obj.put("signal_strength", scanResult.get(i).level);
                            obj.put("age", 0);
                            wifiArray.put(obj);
                        }
                        holder.put("wifi_towers", wifiArray);
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }

                // With neither a cell nor an access point there is nothing to locate by. The catch
                // below turns this exception into locationFailed.
                if (wifiArray.length() == 0 && cellIdArray.length() == 0) {
                    throw new NullPointerException("No wifi and No cell Id");
                }
                HttpParams params = new BasicHttpParams();
                // Both the connect and the read timeouts are 100000 ms, that is 100 seconds.
                HttpConnectionParams.setConnectionTimeout(params, 100000);
                HttpConnectionParams.setSoTimeout(params, 100000);
                DefaultHttpClient client = new DefaultHttpClient(params);
                HttpPost post = new HttpPost("http://www.google.cn/loc/json");
                StringEntity se = new StringEntity(holder.toString());
                post.setEntity(se);
                Logger.e("Get Pos : " + post.getURI());
                HttpEntity entity = client.execute(post).getEntity();
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                StringBuilder sb = new StringBuilder();
                String result = br.readLine();
                while (result != null) {
                    sb.append(result);
                    result = br.readLine();
                }
                Logger.e("Get Pos result: " + sb.toString());

                JSONObject jsonObj = new JSONObject(sb.toString());
                JSONObject locationObj = jsonObj.getJSONObject("location");
                // The service's latitude and longitude are read as strings and parsed. A missing
                // key or a non-number throws into the outer catch.
                cache.lat = Double.parseDouble(locationObj.getString("latitude"));
                cache.lon = Double.parseDouble(locationObj.getString("longitude"));

                // A zero coordinate is treated like a failed lookup and goes through the same
                // catch.
                if (cache.lat == 0 || cache.lon == 0) {
                    throw new RuntimeException();
                } else {
                    locationMgr.locationChanged(cache);
                    reverseGeocode(cache.lat, cache.lon);
                }
            } catch (Exception e) {
                Logger.w(e);
                locationMgr.locationFailed();
            }
        }

        /**
         * Downloads the geocoding JSON for the coordinates through the app's Http helper.
         * onProgress collects the body chunks and onFinished parses them. It uses the context last
         * passed to the manager's requestLocation.
         */
        @SuppressWarnings("deprecation")
        public void reverseGeocode(final double lat, final double lon) {
            this.context = locationMgr.context;
            Http http = new Http(new Callback() {
                private ByteArrayOutputStream baos;

                @Override
                public Context getContext() {
                    return GoogleLocation.this.context;
                }

                @Override
                public String getUrl() {
                    return "http://maps.google.cn/maps/api/geocode/json?latlng=" + lat + "," + lon
                            + "&sensor=true&language=ZH-CN";
                }

                @Override
                public void onStart() {
                    // A fresh buffer on each start means a restarted download does not append to
                    // an earlier body.
                    baos = new ByteArrayOutputStream();
                }

                @Override
                public void onProgress(byte[] buffer, int progress) {
                    try {
                        baos.write(buffer);
                    } catch (IOException e) {
                    }
                }

                @Override
                public void onFinished() {
                    onRecieve(baos.toByteArray());
                }

                @Override
                public void onException(Exception e) {
                    Logger.w(e);
                    locationMgr.reserveGeoFailed();
                    isWoking = false;
                }

                @Override
                public void onConnect() {
                }

                @Override
                public void onWrite(OutputStream outputstream) {
                }

                @Override
                public Param getHeader() {
                    return null;
                }

                // Decodes the body as UTF-8 and parses it with AddressComponents, treating a null
                // city as a failed lookup. On success it writes the address fields and timestamp,
                // then lets the server city check decide. Its result sets cityId and reports
                // success, and its exception reports failure. Every path clears isWoking.
                public void onRecieve(byte[] data) {
                    try {
                        String result = new String(data, 0, data.length, "utf-8");
                        Logger.e(result);
                        AddressComponents comments = new AddressComponents();
                        comments.parse(result);
                        if (comments.city == null) {
                            locationMgr.reserveGeoFailed();
                            isWoking = false;
                        } else {
                            cache.address = comments.city.getAddress();
                            cache.cityName = comments.city.city;
                            cache.formatAddress = comments.city.formatAddress;
                            // lastUpdate is set before the city check, so the cache counts as
                            // fresh for five minutes even if the check then fails.
                            cache.lastUpdate = System.currentTimeMillis();
                            WebAPI.getCheckCity(GoogleLocation.this.context, comments.city.city, comments.city.country)
                                    .startTrans(
                                            new Protocol.OnJsonProtocolResult(CheckCityBean.class) {

                                                @Override
                                                public void onResult(Bean o) {
                                                    CheckCityBean ccb = (CheckCityBean)o;
                                                    cache.cityId = ccb.city_id;
                                                    locationMgr.reserveGeoSuccess(cache);
                                                    isWoking = false;
                                                }

                                                @Override
                                                public void onException(Exception e) {
                                                    locationMgr.reserveGeoFailed();
                                                    isWoking = false;
                                                }
                                            });
                        }

                    } catch (Exception e) {
                        Logger.w(e);
                        locationMgr.reserveGeoFailed();
                        isWoking = false;
                    }
                }
            });
            http.start();
        }

        /**
         * Sorts in place by descending level, with stronger, less negative signals first,
         * partitioning around the middle element's level over the inclusive range left..right. For
         * example, levels [-80, -50, -70] first become [-50, -80, -70] around pivot -50. The right
         * part is then sorted around -80, giving [-50, -70, -80].
         */
        private void sortScanResult(List<ScanResult> scanResult, int left, int right) {
            int i = left;
            int j = right;
            ScanResult middle = scanResult.get((left + right) / 2);
            while (true) {
                // The bounds checks keep both scans inside the range. Elements equal to the pivot
                // stop both scans and get swapped, so runs of equal levels still split.
                while (scanResult.get(i).level > middle.level && i < right) {
                    i++;
                }
                while (scanResult.get(j).level < middle.level && j > left) {
                    j--;
                }
                if (i <= j) {
                    ScanResult temp = scanResult.get(i);
                    scanResult.set(i, scanResult.get(j));
                    scanResult.set(j, temp);
                    i++;
                    j--;
                }
                if (i > j) {
                    break;
                }
            }
            if (left < j) {
                sortScanResult(scanResult, left, j);
            }
            if (right > i) {
                sortScanResult(scanResult, i, right);
            }
        }

    }

    /**
     * The locator the manager actually calls. It runs the Baidu LocationClient, copies its fix and
     * address into the shared cache, and falls back to an MKSearch reverse geocode when the fix
     * has no city.
     */
    private static class BaiduLocation {
        final MKSearch mSearch = new MKSearch();

        private CopyOfLocationMgr locationMgr;

        private LocationCacheBean cache;

        private BaiduLocation(CopyOfLocationMgr mgr) {
            locationMgr = mgr;
            cache = mgr.cache;
        }

        private boolean forceRequest;

        private boolean working;

        private Context context;

        /**
         * Replays the cache when it is fresh and forceRequest is false. Otherwise one request runs
         * at a time: working is set here and cleared by the first listener callback, whatever its
         * outcome. The client is created and registered once, then reused until
         * removeLocationListener stops and drops it; the next call after that builds a new one.
         */
        public synchronized void requestLocation(Context context, boolean forceRequest) {
            this.forceRequest = forceRequest;
            this.context = context;
            if (forceRequest || cache == null || cache.expired()) {
                if (working) {
                    return;
                } else {
                    working = true;
                }
                if (mLocationClient == null) {
                    mLocationClient = new LocationClient(context);
                    mLocationClient.registerLocationListener(myListener);
                }
                mLocationClient.start();
                // The options and the request are sent only when the client reports itself started
                // right after start().
                if (mLocationClient != null && mLocationClient.isStarted()) {
                    LocationClientOption option = new LocationClientOption();
                    // Asks for network-only positioning with GPS off, coordinates in bd09ll, and
                    // full address data so the fix can carry a city. The scan span is 30000 ms,
                    // and the SDK's own cache is disabled.
                    option.setAddrType("all");
                    option.setOpenGps(false);
                    option.setServiceName("com.baidu.location.service_v2.9123");
                    option.setPoiExtraInfo(false);
                    option.setPriority(1);
                    option.setCoorType("bd09ll");
                    option.setScanSpan(30000);
                    option.disableCache(true);
                    mLocationClient.setLocOption(option);
                    mLocationClient.requestLocation();
                }
            } else {
                locationMgr.locationChanged(cache);
                locationMgr.reserveGeoSuccess(cache);
            }

        }

        public LocationClient mLocationClient = null;

        /**
         * onReceiveLocation and onReceivePoi handle a result the same way, so a change to one
         * usually belongs in the other too.
         */
        public BDLocationListener myListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                working = false;
                if (location == null) {
                    locationMgr.locationFailed();
                } else {
                    int code = location.getLocType();
                    // only these result types carry a usable position
                    if (code == 61 || code == 161 || code == 65) {
                        cache.lat = location.getLatitude();
                        cache.lon = location.getLongitude();
                        locationMgr.locationChanged(cache);
                        String cityString = location.getCity();
                        // When the SDK gives no city, the address comes from the MKSearch reverse
                        // geocode instead. The client keeps running until a successful search
                        // result stops it.
                        if (TextUtils.isEmpty(cityString)) {
                            locationMgr.reverseGeocode(cache.lat, cache.lon);
                        } else {
                            cache.address = location.getAddrStr();
                            cache.cityName = cityString;
                            cache.formatAddress = location.getAddrStr();
                            cache.lastUpdate = System.currentTimeMillis();
                            // The trailing 市 is stripped only from the copy sent to the server
                            // check; cache.cityName keeps the full name.
                            if (cityString.endsWith("市")) {
                                cityString = cityString.substring(0, cityString.length() - 1);
                            }
                            // reserveGeoSuccess below fires with the cityId the cache holds now.
                            // checkUserCity fires it again if the server answers.
                            locationMgr.checkUserCity(cityString, "中国");
                            // Stopping and discarding the client after the first fix with a city
                            // ends the 30000 ms repeat updates.
                            CopyOfLocationMgr.getInstance().removeLocationListener();
                            locationMgr.reserveGeoSuccess(cache);
                        }
                    } else {
                        if (Logger.DEBUG) {
                            Toast.makeText(context, "百度定位失败, code ：" + code, Toast.LENGTH_SHORT).show();
                        }
                        locationMgr.locationFailed();
                    }
                }
            }

            @Override
            public void onReceivePoi(BDLocation location) {
                // Mirrors onReceiveLocation step for step, including clearing working first.
                working = false;
                if (location == null) {
                    locationMgr.locationFailed();
                } else {
                    int code = location.getLocType();
                    if (code == 61 || code == 161 || code == 65) {
                        cache.lat = location.getLatitude();
                        cache.lon = location.getLongitude();
                        locationMgr.locationChanged(cache);
                        String cityString = location.getCity();
                        if (TextUtils.isEmpty(cityString)) {
                            locationMgr.reverseGeocode(cache.lat, cache.lon);
                        } else {
                            cache.address = location.getAddrStr();
                            cache.cityName = cityString;
                            cache.formatAddress = location.getAddrStr();
                            cache.lastUpdate = System.currentTimeMillis();
                            if (cityString.endsWith("市")) {
                                cityString = cityString.substring(0, cityString.length() - 1);
                            }
                            locationMgr.checkUserCity(cityString, "中国");
                            CopyOfLocationMgr.getInstance().removeLocationListener();
                            locationMgr.reserveGeoSuccess(cache);
                        }
                    } else {
                        if (Logger.DEBUG) {
                            Toast.makeText(context, "百度定位失败, code ：" + code, Toast.LENGTH_SHORT).show();
                        }
                        locationMgr.locationFailed();
                    }
                }
            }

        };

        /**
         * Removes itself from the map manager on its first callback, then runs the same
         * position-then-reverse-geocode path as the client listener.
         */
        private LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                App.app.mBMapMan.getLocationManager().removeUpdates(locationListener);
                if (location == null) {
                    locationMgr.locationFailed();
                } else {
                    cache.lat = location.getLatitude();
                    cache.lon = location.getLongitude();
                    locationMgr.locationChanged(cache);
                    reverseGeocode(cache.lat, cache.lon);
                }
            }
        };

        private MKSearchListener searchListener = new MKSearchListener() {

            // error 0 is success. The address joins district, street and street number, with empty
            // strings for missing parts. For example, district "D", no street and number "5" give
            // "D5".
            @Override
            public void onGetAddrResult(MKAddrInfo res, int error) {
                Logger.e("onGetAddrResult error : " + error);
                if (error != 0) {
                    locationMgr.reserveGeoFailed();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Tools.isEmptyString(res.addressComponents.district) ? ""
                            : res.addressComponents.district);
                    sb.append(Tools.isEmptyString(res.addressComponents.street) ? "" : res.addressComponents.street);
                    sb.append(Tools.isEmptyString(res.addressComponents.streetNumber) ? ""
                            : res.addressComponents.streetNumber);
                    // The search runs only for a fix without a city, so the cache takes the
                    // looked-up address: one kept from an earlier fix belongs to old coordinates.
                    cache.address = sb.toString();
                    cache.cityName = res.addressComponents.city;
                    cache.formatAddress = res.strAddr;
                    cache.lastUpdate = System.currentTimeMillis();
                    // The trim changes res.addressComponents.city after cache.cityName has already
                    // been copied, so the cache keeps the untrimmed name while the server check
                    // gets the trimmed one.
                    if (res.addressComponents.city.endsWith("市")) {
                        res.addressComponents.city = res.addressComponents.city.substring(0,
                                res.addressComponents.city.length() - 1);
                    }
                    locationMgr.checkUserCity(res.addressComponents.city, "中国");
                    locationMgr.reserveGeoSuccess(cache);
                    // A successful search stops the location client, including one still running
                    // from a fix that had no city.
                    CopyOfLocationMgr.getInstance().removeLocationListener();
                }

            }

            @Override
            public void onGetPoiResult(MKPoiResult res, int type, int error) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult result, int iError) {
            }

            @Override
            public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
            }

            @Override
            public void onGetRGCShareUrlResult(String url, int error) {
            }

        };

        public void reverseGeocode(double lat, double lon) {
            this.context = locationMgr.context;
            // GeoPoint takes microdegrees as ints, so 39.5 becomes 39500000. The cast drops any
            // digits beyond the sixth decimal, rounding toward zero.
            GeoPoint poi = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
            // The map manager is started and the listener bound on every call, before the query is
            // issued, so the lookup does not depend on an earlier call.
            App.app.mBMapMan.start();
            mSearch.init(App.app.mBMapMan, searchListener);
            mSearch.reverseGeocode(poi);
        }

    }

    /**
     * Stops the Baidu client and clears the reference, so the next requestLocation that needs a
     * fix creates and registers a new client.
     */
    public void removeLocationListener() {
        if (baiduLocation.mLocationClient != null) {
            baiduLocation.mLocationClient.stop();
            baiduLocation.mLocationClient = null;
        }
    }

}
