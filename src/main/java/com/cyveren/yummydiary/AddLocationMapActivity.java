/*
 * Lets the user pick a point on a map and returns it to the caller as "lat" and "lon" double
 * extras with RESULT_OK when the title text is tapped. onCreate builds the title bar and attaches
 * the map. It takes the starting point from the launching intent, or from the LocationMgr cache
 * when a coordinate is zero, centres the camera there and drops a marker. Each map tap replaces
 * latlng and redraws the single marker through addMarkersToMap. MapView lifecycle calls are
 * forwarded from the matching activity callbacks.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class AddLocationMapActivity extends BaseActivity implements AMap.OnMapClickListener,
AMap.OnMapLongClickListener, AMap.OnCameraChangeListener  {
 
	private MapView mapView;
	private MarkerOptions markerOption;
	private Marker marker;
	private double lat;
	private double lon;
	private AMap aMap;
	/**
	 * Currently chosen point. It is set in onCreate and on every map tap, and it is what the title
	 * click sends back.
	 */
	private LatLng latlng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_add_location_map);
		
		TitleBar title= (TitleBar) findViewById(R.id.title_bar);
		title.showBackView(this);
		TextView centerView= (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		centerView.setText("选择地点");
		title.addLeftView(centerView);
		
		centerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The result is returned only once a point exists; the caller reads both values as
				// doubles under the keys "lat" and "lon".
				if(latlng!=null){
					Intent intent = new Intent();
					intent.putExtra("lat", latlng.latitude);
					intent.putExtra("lon", latlng.longitude);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		mapView = (MapView) findViewById(R.id.map);
		// The saved state is forwarded to the MapView before init() fetches the AMap from it.
		mapView.onCreate(savedInstanceState);
		init();
		
		lat=getIntent().getDoubleExtra("lat", 0);
		lon=getIntent().getDoubleExtra("lon", 0);
		// getDoubleExtra yields 0 for a missing key, so an absent or zero coordinate falls back to
		// the cached location. With no cache the map opens at 0,0.
		if(lat==0 || lon ==0){
			LocationMgr.LocationCacheBean ct = LocationMgr.getInstance().getCache();
			if (ct != null) {
				lat = ct.lat;
				lon = ct.lon;
			}
		}
		Logger.e("lat : "+lat+"  lon: " + lon);

		latlng = new LatLng(lat, lon);
		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(new CameraPosition(latlng, 14.0f, 0, 0));
		aMap.moveCamera(cameraUpdate);
		addMarkersToMap(latlng);
		
	}
	 
	
	/**
	 * Keeps at most one marker on the map. When a marker already exists, aMap.clear() removes
	 * every overlay before the new one is added, and the 0.5/0.5 anchor centres the icon on the
	 * point.
	 */
	private void addMarkersToMap(LatLng position) {
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		giflist.add(BitmapDescriptorFactory.defaultMarker());
		
		if (marker != null) {
			aMap.clear();
			markerOption=null;
			marker=null;
		}

		markerOption = new MarkerOptions().anchor(0.5f, 0.5f)
				.position(position).icons(giflist)
				.perspective(false).draggable(false).period(50);

		marker = aMap.addMarker(markerOption);
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check makes init idempotent, so listeners are registered only once per AMap.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// All three listeners are registered, but only map clicks change state; the long-click and
		// camera callbacks are empty.
		aMap.setOnMapClickListener(this);
		aMap.setOnMapLongClickListener(this);
		aMap.setOnCameraChangeListener(this);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	
	@Override
	public void onMapClick(LatLng arg0) {
		// latlng is assigned before drawing so that a later title tap returns this tapped point.
		latlng=arg0;
		addMarkersToMap(arg0);
	}


	@Override
	public void onMapLongClick(LatLng arg0) {
		
	}


	@Override
	public void onCameraChange(CameraPosition arg0) {
		
	}


	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		
	}

}
