/*
 * Keeps a single location manager that obtains the device position, fills one shared
 * LocationCacheBean with coordinates, address and a server-assigned city id, and reports progress
 * to registered observers. Callers register observers and then call requestLocation, which hands
 * the work to autoNaviLocation. The nested BaiduLocation and GoogleLocation helpers take the
 * manager's cache object in their constructors, so every write they make lands in the same
 * instance that observers receive. A fix is reported first through locationChanged, and the
 * address later through reserveGeoSuccess or reserveGeoFailed. checkUserCity finishes the chain by
 * asking the server for the city id.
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
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationMgr {

	/**
	 * Set by requestLocation and read back by the helpers' reverseGeocode methods, so it holds the
	 * context of the most recent request.
	 */
	private Context context;

	private AutoNaviLocationManager autoNaviLocation;

	private BaiduLocation baiduLocation;

	/**
	 * One object aliased by both helpers, because their constructors copy this reference, and
	 * handed to observers as is; a change made anywhere is visible to every holder.
	 */
	LocationCacheBean cache = new LocationCacheBean();

	private static LocationMgr instance;

	/**
	 * Static, so observers registered before the singleton exists still receive its callbacks.
	 */
	private static ArrayList<LocationObserver> observers = new ArrayList<LocationObserver>();

	/**
	 * Duplicates and null are ignored, so an observer is called at most once per event however
	 * often it registers.
	 */
	public static synchronized void regist(LocationObserver ob) {
		if (ob != null && !observers.contains(ob))
			observers.add(ob);
	}

	/**
	 * Null or unknown observers are ignored without error.
	 */
	public static synchronized void unregist(LocationObserver ob) {
		if (ob != null && observers.contains(ob))
			observers.remove(ob);
	}

	private LocationMgr() {
		autoNaviLocation = new AutoNaviLocationManager(this);
		baiduLocation = new BaiduLocation(this);
	}

	public LocationCacheBean getCache() {
		return cache;
	}

	/**
	 * Lazily builds the instance on first call; the constructor wires both helpers to this
	 * instance and its cache.
	 */
	public static LocationMgr getInstance() {
		if (instance == null)
			instance = new LocationMgr();

		return instance;
	}

	public interface LocationObserver {
		public void onLocationChanged(LocationCacheBean cache);

		public void onLocationFailed();

		public void onGetAddress(LocationCacheBean cache);

		public void onGetAddressFailed();
	}

	/**
	 * Only the context is kept here; whether the cache is reused or a fresh fix is taken is
	 * decided by autoNaviLocation.
	 */
	public synchronized void requestLocation(final Context context,
			boolean forceRequest) {
		this.context = context;
		autoNaviLocation.requestLocation(context, forceRequest);
	}

	/**
	 * Observers are copied into a snapshot first, so one that registers or unregisters inside its
	 * callback does not disturb the loop.
	 */
	synchronized void locationChanged(LocationCacheBean cache) {
		ArrayList<LocationObserver> obs = new ArrayList<LocationMgr.LocationObserver>();
		obs.addAll(observers);
		int size = obs.size();
		for (int i = 0; i < size; i++)
			obs.get(i).onLocationChanged(cache);
	}

	synchronized void locationFailed() {
		ArrayList<LocationObserver> obs = new ArrayList<LocationMgr.LocationObserver>();
		obs.addAll(observers);
		int size = obs.size();
		for (int i = 0; i < size; i++)
			obs.get(i).onLocationFailed();
	}

	/**
	 * Same snapshot pattern as locationChanged, firing onGetAddressFailed on each observer.
	 */
	private void reserveGeoFailed() {
		ArrayList<LocationObserver> obs = new ArrayList<LocationMgr.LocationObserver>();
		obs.addAll(observers);
		int size = obs.size();
		for (int i = 0; i < size; i++)
			obs.get(i).onGetAddressFailed();
	}

	/**
	 * May be called with the shared cache or with a separate copy built by checkUserCity, so
	 * observers should read the argument rather than getCache().
	 */
	void reserveGeoSuccess(LocationCacheBean cache) {
		Logger.e( "*****=====-reserveGeoSuccess()  cache : " + cache.address + ", " + cache.lat );
		ArrayList<LocationObserver> obs = new ArrayList<LocationMgr.LocationObserver>();
		obs.addAll(observers);
		int size = obs.size();
		for (int i = 0; i < size; i++)
			obs.get(i).onGetAddress(cache);
	}

	/**
	 * Delegates to autoNaviLocation, not to the helpers' own reverseGeocode methods.
	 */
	public void reverseGeocode(double lat, double lon) {
		autoNaviLocation.reverseGeocode(lat, lon);
	}

	/**
	 * With needUpdate true, the server's city id is written into the shared cache and the address
	 * argument is ignored. With false, a copy carries the given address and city so the shared
	 * cache keeps its own.
	 */
	void checkUserCity(String city, String country, final String address,
			final boolean needUpdate) {
		// Uses the application context rather than the stored one, so the server call does not
		// depend on which screen made the request.
		WebAPI.getCheckCity(App.app.getApplicationContext(), city, country)
				.startTrans(new Protocol.OnJsonProtocolResult(CheckCityBean.class) {

					@Override
					public void onResult(Bean o) {
						CheckCityBean ccb = (CheckCityBean) o;
						// Every caller in this class passes true, so the server's city id always
						// lands in the shared cache and observers are notified a second time with
						// it.
						if (needUpdate) {
							cache.cityId = ccb.city_id;
							reserveGeoSuccess(cache);
						} else {
							LocationCacheBean bean = new LocationCacheBean();
							// clone writes this cache's fields into its argument and leaves out
							// lastUpdate, so the copy keeps lastUpdate 0 and its expired() returns
							// true.
							cache.clone(bean);
							bean.address = address;
							bean.cityName = city;
							bean.cityId = ccb.city_id;
							reserveGeoSuccess(bean);
						}
					}

					@Override
					public void onException(Exception e) {
						// A failed city check is reported as an address failure even though
						// coordinates and address were already stored.
						reserveGeoFailed();
					}
				});
	}

	/**
	 * Wraps the Baidu location client; the working flag stops overlapping requests and is cleared
	 * by the listener callbacks.
	 */
	private static class BaiduLocation {
		private boolean working;

		private LocationMgr locationMgr;

		private LocationCacheBean cache;

		/**
		 * Stores the manager's cache reference, not a copy, so results written here are the ones
		 * the manager hands out.
		 */
		private BaiduLocation(LocationMgr mgr) {
			locationMgr = mgr;
			cache = mgr.cache;
		}

		/**
		 * 地址查询接口，用于地址反查
		 */
		final MKSearch mSearch = new MKSearch();

		private Context context;

		/**
		 * 是否强制定位
		 */
		private boolean forceRequest;

		/**
		 * Without forceRequest, a cache that is not expired is replayed at once as both a location
		 * and an address event and nothing new is started.
		 */
		public synchronized void requestLocation(Context context,
				boolean forceRequest) {
			this.forceRequest = forceRequest;
			this.context = context;
			if (!forceRequest) {
				if (cache != null && !cache.expired()) {
					locationMgr.locationChanged(cache);
					locationMgr.reserveGeoSuccess(cache);
					return;
				}
			}

			// A second call while a request is outstanding returns silently; its caller is served
			// by the pending result's observer callbacks.
			if (working)
				return;

			working = true;

			// The client and its listener are created once and reused, so the listener is never
			// registered twice.
			if (mLocationClient == null) {
				mLocationClient = new LocationClient(context);
				mLocationClient.registerLocationListener(myListener);
			}
			
			mLocationClient.start();

			// Options are applied and a request is issued only when the client reports started
			// after start().
			if (mLocationClient != null && mLocationClient.isStarted()) {
				LocationClientOption option = new LocationClientOption();
				option.setAddrType("all"); //$设置定位信息返回类型，默认全部，noaddr：不要求返回地址信息，all：要求返回地址信息；
				option.setOpenGps(false); //$设置是否打开gps进行定位，默认false；
				option.setServiceName("com.baidu.location.service_v2.9123");
				option.setPoiExtraInfo(false);// $默认false，设为true时表示定位结果包含定位点的周边poi信息；
				option.setPriority(1);
				option.setCoorType("bd09ll");
				// With a 30000 ms scan span the client keeps reporting every 30 seconds until an
				// accepted result stops it.
				option.setScanSpan(30000);
				// Disabling the SDK cache asks for a new fix instead of a stored one.
				option.disableCache(true);
				mLocationClient.setLocOption(option);

				mLocationClient.requestLocation();
			}

		}

		/**
		 * 定位SDK监听函数
		 */
		public LocationClient mLocationClient = null;
		/**
		 * Both callbacks clear working first, so a failure or success always lets the next
		 * requestLocation start again.
		 */
		public BDLocationListener myListener = new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {

				working = false;

				if (location == null) {
					locationMgr.locationFailed();
				} else {
					int code = location.getLocType();

					// Only GPS, network and cached fixes are accepted; any other type code is
					// treated as a failure.
					if (code == BDLocation.TypeGpsLocation
							|| code == BDLocation.TypeNetWorkLocation
							|| code == BDLocation.TypeCacheLocation) {
						cache.lat = location.getLatitude();
						cache.lon = location.getLongitude();
						// Stopping the client here ends the 30 second periodic reports once a
						// usable fix arrives.
						mLocationClient.stop();
						// Coordinates are published before the address is known, so observers can
						// act on the position early.
						locationMgr.locationChanged(cache);

						String cityString = location.getCity();

						if (!TextUtils.isEmpty(cityString)) {
							cache.address = location.getAddrStr();
							cache.cityName = cityString;
							cache.formatAddress = location.getAddrStr();
							cache.lastUpdate = System.currentTimeMillis();

							// The trailing city character is removed only for the server query;
							// cache.cityName keeps the full name.
							if (cityString.endsWith("市"))
								cityString = cityString.substring(0,
										cityString.length() - 1);

							// The city check answers asynchronously, so reserveGeoSuccess below
							// fires first with the previous cityId and again when the server
							// replies.
							locationMgr.checkUserCity(cityString, "中国",
									cache.formatAddress, true);
							LocationMgr.getInstance().removeLocationListener();
							locationMgr.reserveGeoSuccess(cache);
						} else {
							// With no city in the result, the lookup goes through the manager,
							// which forwards it to autoNaviLocation.
							locationMgr.reverseGeocode(cache.lat, cache.lon);
						}
					} else {
						if (Logger.DEBUG)
							Toast.makeText(context, "百度定位失败, code ：" + code,
									Toast.LENGTH_SHORT).show();
						locationMgr.locationFailed();
					}
				}
			}

			// Same handling as onReceiveLocation, except the client is not stopped, so periodic
			// reports continue after a POI result.
			@Override
			public void onReceivePoi(BDLocation location) {
				working = false;

				if (location == null) {
					locationMgr.locationFailed();
				} else {
					int code = location.getLocType();

					if (code == BDLocation.TypeGpsLocation
							|| code == BDLocation.TypeNetWorkLocation
							|| code == BDLocation.TypeCacheLocation) {
						cache.lat = location.getLatitude();
						cache.lon = location.getLongitude();
						locationMgr.locationChanged(cache);

						String cityString = location.getCity();

						if (!TextUtils.isEmpty(cityString)) {
							cache.address = location.getAddrStr();
							cache.cityName = cityString;
							cache.formatAddress = location.getAddrStr();
							cache.lastUpdate = System.currentTimeMillis();

							if (cityString.endsWith("市"))
								cityString = cityString.substring(0,
										cityString.length() - 1);

							locationMgr.checkUserCity(cityString, "中国",
									cache.formatAddress, true);
							LocationMgr.getInstance().removeLocationListener();
							locationMgr.reserveGeoSuccess(cache);
						} else {
							locationMgr.reverseGeocode(cache.lat, cache.lon);
						}
					} else {
						if (Logger.DEBUG)
							Toast.makeText(context, "百度定位失败, code ：" + code,
									Toast.LENGTH_SHORT).show();
						locationMgr.locationFailed();
					}
				}
			}
		}
		;

		/**
		 * Used with the map manager's location service; it removes itself on the first update, so
		 * it handles one fix per registration.
		 */
		private LocationListener locationListener = new LocationListener() {

			// 位置发生改变后调用
			public void onLocationChanged(Location location) {
				App.app.mBMapMan.getLocationManager().removeUpdates(
						locationListener);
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

		/**
		 * Takes the context from the manager before searching, so it depends on requestLocation
		 * having been called.
		 */
		public void reverseGeocode(double lat, double lon) {
			this.context = locationMgr.context;

			// GeoPoint takes microdegrees; the cast truncates, so 31.5 becomes 31500000.
			final GeoPoint poi = new GeoPoint((int) (lat * 1e6),
					(int) (lon * 1e6));

			// The map manager is started before init so the search has a running engine to report
			// through searchListener.
			App.app.mBMapMan.start();
			mSearch.init(App.app.mBMapMan, searchListener);

			mSearch.reverseGeocode(poi);
		}

		/**
		 * Only onGetAddrResult does any work; the other callbacks are required by the interface
		 * and are left empty.
		 */
		private MKSearchListener searchListener = new MKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				Logger.e("onGetAddrResult error : " + error);
				// Any non-zero error code is reported as an address failure, and the cache is left
				// untouched.
				if (error != 0) {
					locationMgr.reserveGeoFailed();
				} else {
					// Joins district, street and street number with no separators, skipping empty
					// parts; district "A", empty street and number "5" give "A5".
					StringBuilder sb = new StringBuilder();
					sb.append(Tools
							.isEmptyString(res.addressComponents.district) ? ""
							: res.addressComponents.district);
					sb.append(Tools.isEmptyString(res.addressComponents.street) ? ""
							: res.addressComponents.street);
					sb.append(Tools.isEmptyString(res.addressComponents.streetNumber) ? ""
							: res.addressComponents.streetNumber);
					
					// Reverse geocoding runs only when the location result gave no city for this
					// fix, so the cache takes the looked-up address.
					cache.address = sb.toString();
					cache.cityName = res.addressComponents.city;
					cache.formatAddress = res.strAddr;
					cache.lastUpdate = System.currentTimeMillis();


					// The result object's city is shortened in place after cityName was stored, so
					// the cache keeps the full name.
					if (res.addressComponents.city.endsWith("市"))
						res.addressComponents.city = res.addressComponents.city
								.substring(0,
										res.addressComponents.city.length() - 1);

					// As in the location listener, reserveGeoSuccess fires right away and again
					// once the server returns the city id.
					locationMgr.checkUserCity(res.addressComponents.city, "中国",
							cache.formatAddress, true);
					locationMgr.reserveGeoSuccess(cache);
					LocationMgr.getInstance().removeLocationListener();
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {
			}

		};
	}

	/**
	 * Gets a fix from the platform network provider, or by posting Wi-Fi and cell data to a remote
	 * JSON service, then reverse geocodes through an HTTP geocoding request.
	 */
	private static class GoogleLocation {

		private LocationMgr locationMgr;

		private LocationCacheBean cache;

		private GoogleLocation(LocationMgr mgr) {
			this.locationMgr = mgr;
			this.cache = mgr.cache;
		}

		private LocationManager locationManager;

		private Context context;

		private boolean isWoking;

		private boolean autoUpdated;

		/**
		 * Same cache shortcut as BaiduLocation; isWoking is cleared only when a request ends in
		 * failure or when reverse geocoding finishes.
		 */
		public synchronized void requestLocation(Context context,
				boolean forceRequest) {
			if (!forceRequest) {
				if (cache != null && !cache.expired()) {
					locationMgr.locationChanged(cache);
					locationMgr.reserveGeoSuccess(cache);
					return;
				}
			}

			if (isWoking)
				return;

			isWoking = true;

			this.context = context;
			// Records whether this request was forced; nothing in this class reads it back.
			this.autoUpdated = forceRequest;

			if (locationManager == null) {
				locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
			}

			// 启动网络定位服务
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network the request fails immediately and the busy flag is reset so a
			// later call can retry.
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				/* Google服务定位失败 请您检查网络连接 */
				locationMgr.locationFailed();
				isWoking = false;
				return;
			}
			Logger.e("启动搜索");
			// Asks for network-provider updates every 10000 ms with no minimum distance; the
			// listener unregisters on the first one.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10000, 0, listener);
		}

		/**
		 * 监听地理位置变化
		 */
		private android.location.LocationListener listener = new android.location.LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			// Unregisters before doing anything else so only the first fix is handled.
			@Override
			public void onLocationChanged(Location location) {
				removeListener();
				Logger.e(
						"onLocationChanged : " + location.getLatitude()
								+ "  " + location.getLongitude());

				cache.lat = location.getLatitude();
				cache.lon = location.getLongitude();

				// A latitude or longitude of exactly 0 is treated as no fix, matching the rule in
				// LocationCacheBean.expired.
				if (((cache.lat != 0d) && (cache.lon != 0d))) {
					locationMgr.locationChanged(cache);
					reverseGeocode(cache.lat, cache.lon);
				} else {
					locationMgr.locationFailed();
					isWoking = false;
				}
			}
		};

		/**
		 * Safe to call repeatedly; removing a listener that is not registered just has no effect.
		 */
		private void removeListener() {
			if ((locationManager != null) && (listener != null)) {
				locationManager.removeUpdates(listener);
			}
		}

		/**
		 * Builds a request from up to three Wi-Fi access points and the current GSM cell, posts
		 * it, and stores the returned coordinates; any exception ends in locationFailed.
		 */
		private void baseStationLocation() {
			try {
				List<ScanResult> scanResult = null;

				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// getScanResults reads results already held by the system, since startScan only
				// starts a new scan in the background.
				if (wifiManager != null && wifiManager.isWifiEnabled()) {
					wifiManager.startScan();
					scanResult = wifiManager.getScanResults();
					if (scanResult != null && !scanResult.isEmpty()) {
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
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					// Any failure here, such as a cell location that is not GSM or a short
					// operator string, is logged and the request goes on with Wi-Fi data only.
					GsmCellLocation gcl = (GsmCellLocation) tm.getCellLocation();
					int cid = gcl.getCid();

					int lac = gcl.getLac();

					// The operator string is split by position; for "31026" the country code is
					// 310 and the network code is 26.
					int mcc = Integer.valueOf(tm.getNetworkOperator()
							.substring(0, 3)).intValue();

					int mnc = Integer.valueOf(tm.getNetworkOperator()
							.substring(3, 5)).intValue();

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
						int size = scanResult.size();
						// The list was sorted strongest first, so capping at three keeps the three
						// strongest access points.
						if (size > 3) {
							size = 3;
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

				// With neither Wi-Fi nor cell data there is nothing to send; the exception goes to
				// the outer catch and becomes locationFailed.
				if ((wifiArray.length() == 0) && (cellIdArray.length() == 0)) {
					throw new NullPointerException("No wifi and No cell Id");
				}

				// Connection and read timeouts are both 100000 ms, so a stalled server can hold
				// the caller's thread that long.
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 100000);
				HttpConnectionParams.setSoTimeout(params, 100000);
				DefaultHttpClient client = new DefaultHttpClient(params);

				HttpPost post = new HttpPost("http://www.google.cn/loc/json");

				StringEntity se = new StringEntity(holder.toString());
				post.setEntity(se);
				Logger.e("Get Pos : " + post.getURI());

				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuilder sb = new StringBuilder();

				String result = br.readLine();

				while (result != null) {
					sb.append(result);
					result = br.readLine();
				}

				Logger.e("Get Pos result: " + sb.toString());
				// The body must be a JSON object with a location object holding latitude and
				// longitude as strings, or parsing throws and the request fails.
				JSONObject jsonObj = new JSONObject(sb.toString());

				JSONObject locationObj = jsonObj.getJSONObject("location");
				cache.lat = Double.parseDouble(locationObj
						.getString("latitude"));
				cache.lon = Double.parseDouble(locationObj
						.getString("longitude"));

				// A zero coordinate is turned into an exception so it follows the same failure
				// path as a parse error.
				if (((cache.lat != 0d) && (cache.lon != 0d))) {
					locationMgr.locationChanged(cache);
					reverseGeocode(cache.lat, cache.lon);
				} else {
					throw new RuntimeException();
				}
			} catch (Exception e) {
				Logger.w(e);
				locationMgr.locationFailed();
			}
		}

		/**
		 * Every terminal branch of the callback clears isWoking, so the helper accepts a new
		 * request once geocoding ends either way.
		 */
		public void reverseGeocode(double lat, double lon) {
			this.context = locationMgr.context;
			Http http = new Http(new Callback() {

				private ByteArrayOutputStream baos;

				// onStart creates the buffer, onProgress appends each chunk, and onFinished hands
				// the whole body to onRecieve.
				@Override
				public void onStart() {
					baos = new ByteArrayOutputStream();
				}

				public void onRecieve(byte[] data) {
					try {
						String result = new String(data, 0, data.length,
								"utf-8");
						Logger.e(result);

						AddressComponents comments = new AddressComponents();
						comments.parse(result);

						// A response without a city is an address failure; coordinates already
						// stored in the cache stay as they are.
						if (comments.city == null) {
							locationMgr.reserveGeoFailed();
							isWoking = false;
						} else {
							cache.address = comments.city.getAddress();
							cache.cityName = comments.city.city;
							cache.formatAddress = comments.city.formatAddress;
							cache.lastUpdate = System.currentTimeMillis();
							// Unlike the Baidu path, observers get reserveGeoSuccess only once,
							// after the server has supplied the city id.
							WebAPI.getCheckCity(context, comments.city.city,
									comments.city.country).startTrans(
									new Protocol.OnJsonProtocolResult(CheckCityBean.class) {

										@Override
										public void onResult(Bean o) {
											CheckCityBean ccb = (CheckCityBean) o;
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

				// Write errors on the in-memory buffer are ignored.
				@Override
				public void onProgress(byte[] buffer, int progress) {
					try {
						baos.write(buffer);
					} catch (IOException e) {
					}
				}

				@Override
				public void onWrite(OutputStream outputstream) {

				}

				@Override
				public void onException(Exception e) {
					Logger.w(e);
					locationMgr.reserveGeoFailed();
					isWoking = false;
				}

				// The complete body is handled only once the transfer ends.
				@Override
				public void onFinished() {
					onRecieve(baos.toByteArray());
				}

				@Override
				public void onConnect() {
				}

				// Builds the query from the lat and lon arguments, asking for results in Chinese.
				@Override
				public String getUrl() {
					return "http://maps.google.cn/maps/api/geocode/json?latlng="
							+ lat
							+ ","
							+ lon
							+ "&sensor=true&language=ZH-CN";
				}

				@Override
				public Param getHeader() {
					return null;
				}

				@Override
				public Context getContext() {
					return context;
				}
			});

			http.start();
		}

		/**
		 * Sorts the range in place by signal level, highest first; levels are negative dBm, so -40
		 * comes before -70.
		 */
		private void sortScanResult(List<ScanResult> scanResult, int left,
				int right) {
			int i = left, j = right;
			ScanResult tmp;
			// Uses the middle element as pivot and swaps pairs that are on the wrong side until
			// the two indices cross, then sorts each side.
			ScanResult pivot = scanResult.get((left + right) / 2);
			while (true) {
				while (scanResult.get(i).level > pivot.level && i < right)
					i++;
				while (scanResult.get(j).level < pivot.level && j > left)
					j--;
				if (i <= j) {
					tmp = scanResult.get(i);
					scanResult.set(i, scanResult.get(j));
					scanResult.set(j, tmp);
					i++;
					j--;
				}
				if (i > j) {
					break;
				}
			}
			if (left < j)
				sortScanResult(scanResult, left, j);
			if (right > i)
				sortScanResult(scanResult, i, right);
		}
	}

	/**
	 * Shared location record; coordinates, names and the city id are public fields that the
	 * helpers write directly.
	 */
	public static class LocationCacheBean extends Bean {
		private static final long serialVersionUID = -1216967987698640736L;

		protected boolean needUpdate;

		/**
		 * Defaults to "1" until the server's city check answers.
		 */
		public String cityId = "1";

		public String address;

		public String formatAddress;

		public String cityName;

		public double lat;

		public double lon;

		public long lastUpdate;

		/**
		 * Copies from this bean into the argument, overwriting its coordinates, names and city id
		 * but not lastUpdate.
		 */
		public void clone(LocationCacheBean bean) {
			bean.lat = lat;
			bean.lon = lon;
			bean.cityId = cityId;
			bean.cityName = cityName;
			bean.address = address;
			bean.formatAddress = formatAddress;
		}

		/**
		 * Stale if either coordinate is exactly 0, the city name is empty, or more than 300000 ms
		 * have passed; a bean updated 200000 ms ago with a city is still fresh.
		 */
		public boolean expired() {
			return lat == 0d
					|| lon == 0d
					|| Tools.isEmptyString(cityName)
					|| (System.currentTimeMillis() - lastUpdate) > 5 * 60 * 1000;
		}

		public String toString() {
			return "address : " + address + "\ncityname : " + cityName
					+ " cityId: " + cityId + " lat: " + lat + " lon: " + lon;
		}
	}

	/**
	 * Called by the Baidu paths once an address is known, to stop autoNaviLocation; does nothing
	 * if it was never created.
	 */
	public void removeLocationListener() {
		if (autoNaviLocation != null)
			autoNaviLocation.stopLocation();
	}
}
