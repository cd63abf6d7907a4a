/*
 * Gets the device position through the AMap location SDK and reports it to a LocationMgr, filling
 * in that manager's cache object. requestLocation either replays an unexpired cached fix, or, when
 * a network is up, starts SDK updates together with a 30-second watchdog. The listener writes
 * coordinates, city and description into the cache, then calls locationChanged and checkUserCity.
 * reverseGeocode separately turns a coordinate into an address and hands its city to
 * checkUserCity. stopLocation tears down the SDK proxy, so the next request builds a new one.
 */
package com.cyveren.yummydiary.common;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.cyveren.lib.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoNaviLocationManager {
	private Context context;
	private boolean autoUpdated;
	private LocationMgr locationMgr;
	/**
	 * Holds the same object as locationMgr.cache, so writes made by the listener are seen through
	 * LocationMgr.
	 */
	private LocationMgr.LocationCacheBean cache;
	/**
	 * Set while a request is outstanding, so another call does not start a second one. It is
	 * cleared when the listener reports a fix or a failure, when the timeout passes without a fix,
	 * or when no network is found.
	 */
	private boolean isWoking;

	public AutoNaviLocationManager(LocationMgr locationMgr) {
		this.locationMgr = locationMgr;
		this.cache = locationMgr.cache;
	}

	private LocationManagerProxy mAMapLocManager = null;
	private AMapLocation aMapLocation;// 用于判断定位超时
	private Handler handler = new android.os.Handler();

	/***
	 * 转换时间
	 * 
	 * @param timeStamp
	 * @return
	 */
	public static String convertToTime(long timeStamp) {
		// Uses the default time zone and locale. A new formatter is built on each call, so no
		// formatter state is shared between calls.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date = new Date(timeStamp);
		return df.format(date);
	}

	/***
	 * 使用高德定位
	 */
	public synchronized void requestLocation(final Context context, boolean autoUpdated) {
		// A non-forced call with an unexpired cache answers at once from the cache, reporting both
		// a fix and a successful geocode without touching the SDK.
		if (!autoUpdated && cache != null && !cache.expired()) {
			locationMgr.locationChanged(cache);
			locationMgr.reserveGeoSuccess(cache);
		} else if (!isWoking) {
			isWoking = true;
			this.context = context;
			this.autoUpdated = autoUpdated;
			if (mAMapLocManager == null) {
				mAMapLocManager = LocationManagerProxy.getInstance(context);
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				locationMgr.locationFailed();
				isWoking = false;
			} else {
				Logger.e("启动搜索");
				// Asks the "lbs" provider for updates at most every 5000 ms or 10 m of movement.
				// Updates keep arriving until stopLocation removes the listener.
				mAMapLocManager.requestLocationUpdates("lbs", 5000, 10, listener);
				// Acts as a watchdog: if no fix has been stored in aMapLocation when it runs, it
				// stops the SDK, reports failure and clears isWoking.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (aMapLocation == null) {
							if (Logger.DEBUG) {
								Toast.makeText(context, "12秒内还没有定位成功，停止定位", Toast.LENGTH_SHORT).show();
							}
							stopLocation();// 销毁掉定位
							locationMgr.locationFailed();
							isWoking = false;
						}
					}
				}, 30000);// 设置超过30秒还没有定位到就停止定位
			}
		}
	}

	private AMapLocationListener listener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// The coordinates are written to the cache first. A latitude or longitude of exactly 0
			// is then treated as no fix and reported as a failure.
			Logger.e("onLocationChanged : " + amapLocation.getLatitude() + "  " + amapLocation.getLongitude());
			cache.lat = amapLocation.getLatitude();
			cache.lon = amapLocation.getLongitude();
			if (cache.lat != 0 && cache.lon != 0) {
				if (amapLocation != null) {// 地址
					aMapLocation = amapLocation;
					Double geoLat = amapLocation.getLatitude();// 纬度
					Double geoLng = amapLocation.getLongitude();// 经度
					String cityCode = "";
					String desc = "";
					Bundle locBundle = amapLocation.getExtras();

					if (locBundle != null) {
						cityCode = locBundle.getString("citycode");// 获取城市编码
						desc = locBundle.getString("desc");// 获取地址描述
					}

					String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
							+ "\n精    度    :" + amapLocation.getAccuracy() + "米"
							+ "\n定位方式:" + amapLocation.getProvider() + "\n定位时间:"
							+ convertToTime(amapLocation.getTime()) + "\n城市编码:" + cityCode
							+ "\n位置描述:" + desc + "\n省:" + amapLocation.getProvince() + "\n市:"
							+ amapLocation.getCity() + "\n区(县):" + amapLocation.getDistrict()
							+ "\n区域编码:" + amapLocation.getAdCode());
					cache.address = desc;
					cache.cityName = amapLocation.getCity();
					cache.formatAddress = desc;
					cache.lastUpdate = System.currentTimeMillis();
					// Drops a trailing 市, so 北京市 becomes 北京, the same form reverseGeocode
					// produces.
					if (cache.cityName.endsWith("市")) {
						cache.cityName = cache.cityName.substring(0, cache.cityName.length() - 1);
					}
					locationMgr.locationChanged(cache);
					// Passes true here, while reverseGeocode passes false for the same argument.
					locationMgr.checkUserCity(cache.cityName, "中国", cache.formatAddress, true);
					Logger.e(str);
				}
				isWoking = false;
			} else {
				locationMgr.locationFailed();
				isWoking = false;
			}
		}
	};

	/***
	 * 确认停止定位
	 */
	public void stopLocation() {
		// 移除定位请求
		if (mAMapLocManager != null) {
			// destory releases the proxy. Setting the field to null below makes the next
			// requestLocation obtain a fresh instance.
			mAMapLocManager.removeUpdates(listener);
			mAMapLocManager.destory();
		}
		mAMapLocManager = null;
	}

	/**
	 * 通过高德地图搜索利用经纬度转地址
	 * 
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 */
	public void reverseGeocode(double lat, double lng) {
		// Uses the context saved by the last requestLocation that started a request. The answer
		// arrives asynchronously on the listener set here.
		GeocodeSearch geocoderSearch = new GeocodeSearch(context);
		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

			}

			// 逆编码查询
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// Only rCode 0 with a formatted address leads to a callback. Any other outcome
				// ends silently.
				if (rCode == 0) {
					if (result != null && result.getRegeocodeAddress() != null
							&& result.getRegeocodeAddress().getFormatAddress() != null) {
						// 附近 is appended to the formatted address. The district, township, road
						// and street-number calls below read values but keep none of them.
						String addressName = result.getRegeocodeAddress().getFormatAddress() + "附近";
						result.getRegeocodeAddress().getDistrict(); // 区 地址信息
						result.getRegeocodeAddress().getTownship(); // 乡镇信息
						result.getRegeocodeAddress().getRoads();// 获取路信息，是个集合（ArrayList<Road>）
						result.getRegeocodeAddress().getStreetNumber();// 获取门牌号
						String cityname = result.getRegeocodeAddress().getCity(); // 市 信息
						// 直辖市时取省份
						if (TextUtils.isEmpty(cityname)) {
							cityname = result.getRegeocodeAddress().getProvince();
						}
						if (cityname.endsWith("市")) {
							cityname = cityname.substring(0, cityname.length() - 1);
						}
						locationMgr.checkUserCity(cityname, "中国", addressName, false);
					}
				}
			}
		});
		LatLonPoint lp = new LatLonPoint(lat, lng);
		// Searches within 200 m of the point, using AMap coordinates.
		final RegeocodeQuery query = new RegeocodeQuery(lp, 200, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}
}
