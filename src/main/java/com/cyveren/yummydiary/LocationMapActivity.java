/*
 * Shows a business's location on an AMap map, centred at zoom 14 with a bubble marker labelled
 * with the business name. Coordinates come from the business, or from the cached location when
 * either one is zero. The bubble layout is drawn into a bitmap that serves as the marker icon, and
 * the marker is rebuilt at the new point when the map is tapped. The MapView's lifecycle calls are
 * forwarded from the activity's own.
 */
package com.cyveren.yummydiary;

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
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class LocationMapActivity extends BaseActivity implements
		AMap.OnMapClickListener, AMap.OnMapLongClickListener, AMap.OnCameraChangeListener{

	private AMap aMap;
	private MapView mapView;
	private LatLng latlng;
	private Marker marker;
	private double lat;
	private double lon;
	private MarkerOptions markerOption;
	private View popView;
	private Businesses.Business location;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		location = (Businesses.Business) getIntent().getSerializableExtra("diary_location");
		setContentView(R.layout.a_location_map_view);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(this);
		TextView leftView = (TextView) View.inflate(this, R.layout.v_title_text, null);
		leftView.setText(location.location.name);
		titleBar.addLeftView(leftView);
		mapView = (MapView) findViewById(R.id.map_view);
		// MapView needs onCreate with the saved state before its map is used, so this precedes
		// init.
		mapView.onCreate(savedInstanceState);
		init();
		lat = location.location.lat;
		lon = location.location.lon;
		// Fall back to the cached location when the business has no coordinates
		if(lat == 0 || lon == 0){
			// If no cached location exists either, the zero coordinates are kept.
			LocationMgr.LocationCacheBean bean = LocationMgr.getInstance().getCache();
			if(bean != null){
				lat = bean.lat;
				lon = bean.lon;
			}
		}
		Logger.e("lat : " + lat + "  lon: " + lon);
		latlng = new LatLng(lat, lon);
		// Target, zoom 14, tilt 0 and bearing 0.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng, 14, 0, 0));
		aMap.moveCamera(cameraUpdate);
		// Inflated without a parent; it is never shown itself, only snapshotted as the marker
		// icon.
		popView = getLayoutInflater().inflate(R.layout.v_map_pop, null);   
		popView.setVisibility(View.GONE);
		addMarkersToMap(latlng);
	}
	
	
	private void addMarkersToMap(LatLng latlng) {
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		// The bubble must carry the name and be visible before fromView takes its snapshot.
		TextView textView = (TextView) popView.findViewById(R.id.map_bubbleTitle);
		textView.setText(location.location.name);
		popView.setVisibility(View.VISIBLE);
		giflist.add(BitmapDescriptorFactory.fromView(popView));
		// aMap.clear removes every overlay from the map, so at most one marker exists at a time.
		if(marker != null){
			aMap.clear();
			markerOption = null;
			marker = null;
		}
		// Centred on the point, flat, fixed in place, with a single icon and a 50 refresh period
		// for the icon list.
		markerOption = new MarkerOptions().anchor(0.5f, 0.5f).position(latlng)
				.icons(giflist).perspective(false).draggable(false).period(50);
		marker = aMap.addMarker(markerOption);
	}
	
	private void init() {
		// Fetches the map only once and registers the camera listener on it.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}


	private void setUpMap() {
		aMap.setOnCameraChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each forwarded lifecycle call keeps the map's rendering in step with the activity.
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
	public void onMapClick(LatLng point) {
		// Rebuilds the marker at the tapped point, replacing the previous one.
		latlng = point;
		addMarkersToMap(point);
	}

	@Override
	public void onMapLongClick(LatLng point) {
		
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		
	}
	
}
