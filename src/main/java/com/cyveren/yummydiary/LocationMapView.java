/*
 * Shows one business on a Baidu map with a marker and a title bubble, and plans a driving, transit
 * or walking route from the user's position to it. onCreate reads the business from the intent,
 * makes sure the shared map manager held by App exists and is started, adds the marker overlay and
 * the my-location overlay, and wires up route search through initRoute. While the screen is
 * resumed, each location fix updates myLocation and starts a reverse geocode whose result fills
 * myCityName. A route button searches only once both are known, and a route result replaces every
 * overlay with the route plus the my-location overlay.
 */
package com.cyveren.yummydiary;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LocationMapView extends MapActivity {

	BMapManager mBMapMan = null;
	MapView mMapView;
	private MyLocationOverlay mLocationOverlay = null;
	private LocationListener mLocationListener = null; // onResume时注册此listener，onPause时需要Remove

	private View popView;
	
	private int zoomLevel;
	private Businesses.Business location;
	private Button mBtnDrive = null;
	private Button mBtnTransit = null;
	private Button mBtnWalk = null;
	private MKSearch mSearch = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry a Business under "diary_location" whose location is set, because
		// the title and the marker both dereference location.location.
		location = (Businesses.Business) getIntent().getSerializableExtra("diary_location");
		
		setContentView(R.layout.a_location_baidu_map_view);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(LocationMapView.this);
		TextView title = (TextView) View.inflate(LocationMapView.this, R.layout.v_title_text, null);
		title.setText(location.location.name);
		titleBar.addLeftView(title);
		
		// If App.init() leaves the manager null, one is created from this Application and init()
		// runs again; start() then runs on every onCreate, paired with stop() in onPause.
		if (App.app.mBMapMan == null) {
			App.app.init();
		}
		if (App.app.mBMapMan == null) {
			App.app.mBMapMan = new BMapManager(getApplication());
			App.app.init();
		}
		App.app.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		long s = System.nanoTime();
		super.initMapActivity(App.app.mBMapMan);
		long e = System.nanoTime() - s;

		mMapView = (MapView) findViewById(R.id.map_view);
		// popView must be added to the MapView with MapView.LayoutParams before the marker overlay
		// is built, because showPop casts its layout params to that type.
		popView = getLayoutInflater().inflate(R.layout.v_map_pop, null);
		// 81: 底部居中对齐
		mMapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, 81));
		popView.setVisibility(View.GONE);
		// Giving the bubble a listener makes it clickable, so taps on it are taken by the bubble;
		// the handler itself does nothing.
		popView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		mMapView.setBuiltInZoomControls(true);
		// 设置在缩放动画过程中也显示overlay
		mMapView.setDrawOverlayWhenZooming(true);

		// 添加ItemizedOverlay实例到mMapView
		Drawable marker = getResources().getDrawable(R.drawable.map_icon);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
				.getIntrinsicHeight());
		// Building the overlay calls populate(), which creates the single item and, through
		// showPop, moves the bubble to the business point and makes it visible.
		LocationOverItem itemOverlay = new LocationOverItem(location, marker);
		mMapView.getOverlays().add(itemOverlay);
		mMapView.getController().setCenter(itemOverlay.getCenter());
		mMapView.getController().setZoom(17);
		zoomLevel = mMapView.getZoomLevel();
		// initRoute must run before location updates start in onResume, since the location
		// listener calls mSearch.reverseGeocode.
		initRoute();
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// 收到location后，记录我的位置并反查所在城市
				if (location != null) {
					// Degrees are scaled to integer microdegrees and truncated, e.g. latitude
					// 31.2345678 becomes 31234567.
					myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
					mSearch.reverseGeocode(myLocation);
				}
			}
		};
	}

	/**
	 * Both values must be set before a route search; myLocation changes on every fix, while
	 * myCityName changes only on a successful reverse geocode.
	 */
	private GeoPoint myLocation;
	private String myCityName;

	private void initRoute() {
		mSearch = new MKSearch();
		mSearch.init(App.app.mBMapMan, new MKSearchListener() {

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				Logger.e("onGetDrivingRouteResult : "+error);
				if (error == 0 && res != null) {
					// 构造路线覆盖物
					RouteOverlay routeOverlay = new RouteOverlay(LocationMapView.this, mMapView);
					// Only the first route of the first plan is drawn; any other plans in the
					// result are ignored.
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					// 清除其他图层
					mMapView.getOverlays().clear();
					// 添加路线图层
					mMapView.getOverlays().add(routeOverlay);
					// 添加定位图层
					mMapView.getOverlays().add(mLocationOverlay);
					// 执行刷新使生效
					mMapView.invalidate();
					// 移动地图到起点
					mMapView.getController().animateTo(res.getStart().pt);
					
				} else {
					Toast.makeText(LocationMapView.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
				Logger.e("onGetTransitRouteResult : "+error);
				if (error == 0 && res != null) {
				TransitOverlay routeOverlay = new TransitOverlay(LocationMapView.this, mMapView);
				// A transit result is drawn from the whole first plan rather than from a single
				// route.
				routeOverlay.setData(res.getPlan(0));
				// 清除其他图层
				mMapView.getOverlays().clear();
				// 添加路线图层
				mMapView.getOverlays().add(routeOverlay);
				// 添加定位图层
				mMapView.getOverlays().add(mLocationOverlay);
				// 执行刷新使生效
				mMapView.invalidate();
				// 移动地图到起点
				mMapView.getController().animateTo(res.getStart().pt);
				} else {
					Toast.makeText(LocationMapView.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
				Logger.e("onGetWalkingRouteResult : "+error);
				if (error == 0 && res != null) {
					// 构造路线覆盖物
					RouteOverlay routeOverlay = new RouteOverlay(LocationMapView.this, mMapView);
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					// 清除其他图层
					mMapView.getOverlays().clear();
					// 添加路线图层
					mMapView.getOverlays().add(routeOverlay);
					// 添加定位图层
					mMapView.getOverlays().add(mLocationOverlay);
					// 执行刷新使生效
					mMapView.invalidate();
					// 移动地图到起点
					mMapView.getController().animateTo(res.getStart().pt);
				} else {
					Toast.makeText(LocationMapView.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
				}

			}

			// These callbacks are left empty because this screen issues only driving, transit,
			// walking and reverse-geocode requests.
			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// On a nonzero error myCityName keeps its previous value, so until a geocode
				// succeeds the route buttons keep showing the waiting toast.
				if (error == 0)
					myCityName = res.addressComponents.city;
			}
		});
		mBtnDrive = (Button) findViewById(R.id.route_drive);
		mBtnTransit = (Button) findViewById(R.id.route_transit);
		mBtnWalk = (Button) findViewById(R.id.route_walk);

		// One listener serves all three buttons; SearchButtonProcess tells them apart by comparing
		// the clicked view.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchButtonProcess(v);
			}
		};
		mBtnDrive.setOnClickListener(listener);
		mBtnTransit.setOnClickListener(listener);
		mBtnWalk.setOnClickListener(listener);
	}

	void SearchButtonProcess(View v) {
		// Both the start point and its city are required, because every search call passes
		// myCityName as the start city.
		if(myLocation==null || Tools.isEmptyString(myCityName))
		{
			Toast.makeText(getApplicationContext(), "正在获取您的位置，请稍侯...", Toast.LENGTH_SHORT).show();
			return;
		}
		// 起点为我的位置，终点为商户坐标
		MKPlanNode stNode = new MKPlanNode();
		stNode.pt = myLocation;
		MKPlanNode enNode = new MKPlanNode();
		double latD = location.location.getLat();
		double lonD = location.location.getLon();
		// The business coordinates get the same microdegree scaling as the device location, so
		// both route ends use one unit.
		int lat = (int) (latD * 1E6);
		int lon = (int) (lonD * 1E6);
		enNode.pt = new GeoPoint(lat, lon);

		String enCity = location.location.city_name;
		Logger.e("myCityName : "+myCityName + " enCity : " + enCity+" stNode : "+stNode.name+" enNode : "+enNode.name);

		// 点击驾车搜索
		if (mBtnDrive.equals(v)) {
			
			mSearch.drivingSearch(myCityName, stNode,
					enCity, enNode);
		}
		// 点击公交搜索
		else if (mBtnTransit.equals(v)) {
			// Only the driving and walking searches receive the business's city; the transit
			// search is given the start city alone.
			mSearch.transitSearch(myCityName, stNode, enNode);

		}
		// 点击步行搜索
		else if (mBtnWalk.equals(v)) {
			
			mSearch.walkingSearch(myCityName, stNode,
					enCity, enNode);
		} 
	}

	
	/**
	 * A one-item overlay: size() returns 1, so populate() asks createItem only for index 0, and
	 * that item is built from the business passed in.
	 */
	class LocationOverItem extends ItemizedOverlay<OverlayItem> {
		private HashMap<Integer, OverlayItem> map = new HashMap<Integer, OverlayItem>();
		private Businesses.Business location;
		private Drawable marker;
		public LocationOverItem(Businesses.Business locations, Drawable marker) {
			super(marker);
			this.marker = marker;
			this.location = locations;
			// populate() must follow the field assignments, because createItem reads
			// this.location.
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			double latD = location.location.getLat();
			double lonD = location.location.getLon();
			int lat = (int) (latD * 1E6);
			int lon = (int) (lonD * 1E6);
			
			String title = location.location.name;
			String address = location.location.address;
			
			GeoPoint poi = new GeoPoint(lat, lon);
			Logger.e("i : "+i+" Google : "+location.location.lat+"   "+location.location.lon+"  Baidu: "+location.location.baidu_lat+"   "+location.location.baidu_lon);
			OverlayItem mOverlayItem = new OverlayItem(poi, title, address);
			// Every item creation also repositions and shows the bubble, so the bubble follows the
			// marker without a tap.
			showPop(mOverlayItem, mMapView);
			map.put(i, mOverlayItem);
			return mOverlayItem;
		}

		@Override
		public int size() {
			return 1;
		}

		/**
		 * Both onTap overrides return true without any action, so taps on the map or the marker
		 * are reported as handled.
		 */
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {

			return true;

		}

		@Override
		protected boolean onTap(int i) {
			return true;

		}

		private void showPop(OverlayItem item, MapView mapView) {
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView

			.getLayoutParams();
			geoLP.point = item.getPoint();

			mapView.updateViewLayout(popView, geoLP);

			TextView popTitle = (TextView) popView.findViewById(R.id.map_bubbleTitle);

			popTitle.setText(item.getTitle());

			popView.setVisibility(View.VISIBLE);
			
		}
	}

	@Override
	protected void onPause() {

		if (App.app.mBMapMan != null) {
			// Stopping the manager and removing the listener undo what onResume registered; the
			// null check mirrors the one in onResume.
			App.app.mBMapMan.stop();
			App.app.mBMapMan.getLocationManager().removeUpdates(
					mLocationListener);
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass(); // 关闭指南针
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		if (App.app.mBMapMan != null) {
			App.app.mBMapMan.start();
			// 注册定位事件
			App.app.mBMapMan.getLocationManager().requestLocationUpdates(
					mLocationListener);
			mLocationOverlay.enableMyLocation(); // 启用定位
			mLocationOverlay.enableCompass(); // 启用指南针
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
}
