/*
 * Runs Baidu map location and reverse geocoding, and sends the results to a static list of
 * LocationObserver objects. location registers the caller, starts the app's BMapManager if needed,
 * replaces any earlier listener and starts updates. Each fix goes to the observers and is then
 * looked up as an address, and that result is sent to them as well. The observers and the cache
 * are shared by every caller of the single instance.
 */
package com.cyveren.yummydiary.common;

import android.location.Location;

import com.baidu.mapapi.BMapManager;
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
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.App;

import java.util.ArrayList;

public class BaiduLocationMgr {
	private static BaiduLocationMgr instance;
	/**
	 * Static, so registrations do not depend on any one instance. regist ignores null and
	 * duplicates.
	 */
	private static ArrayList<LocationMgr.LocationObserver> observers = new ArrayList<LocationMgr.LocationObserver>();
	BMapManager mBMapMan = null;
	String mStrKey = "YOUR_BAIDU_MAP_KEY";

	private BaiduLocationMgr() {

	}

	public static synchronized void regist(LocationMgr.LocationObserver ob) {
		if (ob == null || observers.contains(ob))
			return;

		observers.add(ob);
	}

	public static synchronized void unregist(LocationMgr.LocationObserver ob) {
		if (ob == null || !observers.contains(ob))
			return;
		observers.remove(ob);
	}

	public static BaiduLocationMgr getInstance() {
		if (instance == null) {
			instance = new BaiduLocationMgr();
		}
		return instance;
	}

	/**
	 * One cache object is handed to every observer on each callback and is changed in place by
	 * later fixes, so an observer that keeps it sees those changes.
	 */
	private LocationMgr.LocationCacheBean cache = new LocationMgr.LocationCacheBean();

	private LocationListener listener;

	public void location(LocationMgr.LocationObserver observer) {
		regist(observer);
		// Initializes the map manager held on the application object before its location manager
		// is used.
		if (App.app.mBMapMan == null) {
			App.app.init();
		}
		// Only one listener is active at a time. The earlier one is removed before a new one is
		// made, so repeated calls do not stack updates.
		if (listener != null) {
			App.app.mBMapMan.getLocationManager().removeUpdates(listener);
		}
		listener = new LocationListener() {
			final MKSearch mSearch = new MKSearch();

			public void onLocationChanged(Location location) {
				// Iterates over a copy, so an observer can register or unregister during its
				// callback without disturbing this loop.
				ArrayList<LocationMgr.LocationObserver> obs = new ArrayList<LocationMgr.LocationObserver>();
				obs.addAll(observers);
				// A null location is reported to every observer as a failure, and no geocode is
				// started.
				if (location == null) {
					int count = obs.size();
					for (int i = 0; i < count; i++) {
						obs.get(i).onLocationFailed();
					}
					return;
				}
				cache.lat = location.getLatitude();
				cache.lon = location.getLongitude();
				int count = obs.size();
				for (int i = 0; i < count; i++) {
					obs.get(i).onLocationChanged(cache);
				}
				// GeoPoint takes microdegrees. For example, latitude 30.5 becomes 30500000, and
				// the cast truncates toward zero.
				GeoPoint pt = new GeoPoint((int) (cache.lat * 1E6), (int) (cache.lon * 1E6));
				mSearch.init(App.app.mBMapMan, new MKSearchListener() {

					@Override
					public void onGetRGCShareUrlResult(String url, int error) {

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
					public void onGetSuggestionResult(MKSuggestionResult res, int error) {

					}

					@Override
					public void onGetAddrResult(MKAddrInfo res, int error) {
						// On error the cache keeps its earlier address, and every observer gets
						// onGetAddressFailed instead of onGetAddress.
						ArrayList<LocationMgr.LocationObserver> obs = new ArrayList<LocationMgr.LocationObserver>();
						obs.addAll(observers);
						if (error == 0) {
							// The short address joins district, street and street number, skipping
							// empty parts. formatAddress keeps the full string from the service.
							cache.address = (Tools.isEmptyString(res.addressComponents.district) ? "" : res.addressComponents.district)
									+ (Tools.isEmptyString(res.addressComponents.street) ? "" : res.addressComponents.street)
									+ (Tools.isEmptyString(res.addressComponents.streetNumber) ? "" : res.addressComponents.streetNumber);
							cache.cityName = res.addressComponents.city;
							cache.formatAddress = res.strAddr;
							cache.lastUpdate = System.currentTimeMillis();
						}
						int count = obs.size();
						for (int i = 0; i < count; i++) {
							if (error != 0) {
								obs.get(i).onGetAddressFailed();
							} else {
								obs.get(i).onGetAddress(cache);
							}
						}

					}
				});
				mSearch.reverseGeocode(pt);
			}
		};
		App.app.mBMapMan.getLocationManager().requestLocationUpdates(listener);
		App.app.mBMapMan.start();

	}

}
