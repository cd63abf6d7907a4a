/*
 * Shows on a Baidu map the places a user has visited, fetched once through WebAPI.getUserVisit for
 * the user_id from the intent. onCreate makes sure the shared App.app.mBMapMan exists and is
 * started, initialises the map activity with it, and then requests the places behind
 * Common.showProgress. When a non-empty result arrives on the main thread, createOverlay builds a
 * VisitLocations marker overlay, centres the map on it and adds a hidden bubble. Tapping a marker
 * moves the bubble there, and tapping the bubble opens RestaurantDetailActivity for the selected
 * place. The map manager is stopped in onPause and restarted in onResume.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.common.Common;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UserVisitMapActivity extends MapActivity {

	/**
	 * One OverlayItem per loaded business, built on demand by createItem. Each built item is also
	 * recorded in map by index, so onTap(int) can find it.
	 */
	class VisitLocations extends ItemizedOverlay<OverlayItem> {

		private HashMap<Integer, OverlayItem> map = new HashMap<Integer, OverlayItem>();
		private Businesses.BusinessesBasic locations;
		private Drawable marker;

		public VisitLocations(Businesses.BusinessesBasic locations, Drawable marker) {
			super(marker);
			this.marker = marker;
			this.locations = locations;
			// populate() is called after locations is set, because it makes the overlay read
			// size() and createItem() for the items.
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Anchors the marker so its bottom centre, not its top-left, sits on each point.
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			Businesses.BusinessBasic bean = locations.businessesBasic.get(i);
			double latD = bean.location.getLat();
			double lonD = bean.location.getLon();
			// GeoPoint takes microdegrees: a latitude of 31.2304 becomes 31230400, and the int
			// cast truncates rather than rounds.
			int lat = (int) (latD * 1e6);
			int lon = (int) (lonD * 1e6);
			String title = bean.location.name;
			String address = bean.location.address;
			GeoPoint poi = new GeoPoint(lat, lon);
			OverlayItem overLayItem = new OverlayItem(poi, title, address);
			map.put(i, overLayItem);
			return overLayItem;
		}

		@Override
		public int size() {
			return locations.businessesBasic.size();
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// Taps that hit no marker hide the bubble; returning true in every case means the
			// overlay consumes all map taps.
			boolean tapped = super.onTap(p, mapView);
			if (!tapped) {
				popView.setVisibility(View.GONE);
			}
			return true;
		}

		@Override
		protected boolean onTap(int index) {
			// An index that createItem never built is not in map, and the tap is left unhandled.
			OverlayItem overLayItem = map.get(index);
			if (overLayItem == null) {
				return false;
			} else {
				// Stored so the bubble's click listener knows which business to open.
				selectedIndex = index;
				showPop(overLayItem, mapView);
				mapView.getController().animateTo(overLayItem.getPoint());
			}
			return true;
		}

		private void showPop(OverlayItem overLayItem, MapView mapView) {
			// The bubble is positioned by the geographic point in its MapView.LayoutParams, so it
			// follows the marker as the map moves.
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();
			geoLP.point = overLayItem.getPoint();
			mapView.updateViewLayout(popView, geoLP);
			TextView title = (TextView) popView.findViewById(R.id.map_bubbleTitle);
			title.setText(overLayItem.getTitle());
			popView.setVisibility(View.VISIBLE);
		}

	}

	private static String API_KEY = "YOUR_BAIDU_MAP_API_KEY";
	private MapView mapView;
	private VisitLocations userVisitPlaces;
	private String userId;
	private Protocol getUserVisitProtocol;
	private Businesses.BusinessesBasic locations;
	private int selectedIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_user_visit_map_view);
		// Kept as text, "0" when the intent has no user_id.
		userId = "" + getIntent().getIntExtra("user_id", 0);
		// App.app.init() is tried first; only if the manager is still null is a BMapManager
		// created here and init run again.
		if (App.app.mBMapMan == null) {
			App.app.init();
		}
		if (App.app.mBMapMan == null) {
			App.app.mBMapMan = new BMapManager(getApplication());
			App.app.init();
		}
		App.app.mBMapMan.start();
		long t1 = System.nanoTime();
		// The manager is started before initMapActivity receives it.
		super.initMapActivity(App.app.mBMapMan);
		long t = System.nanoTime() - t1;
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		request();
		// Both result paths dismiss this progress on the main thread.
		Common.showProgress(this, true);
	}

	private void createOverlay() {
		Drawable marker = getResources().getDrawable(R.drawable.map_icon);
		// A drawable draws nothing until it has bounds; it gets its intrinsic size here, and
		// draw() then anchors it.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		userVisitPlaces = new VisitLocations(locations, marker);
		mapView.getOverlays().add(userVisitPlaces);
		mapView.getController().setCenter(userVisitPlaces.getCenter());
		popView = getLayoutInflater().inflate(R.layout.v_map_pop, null);
		// The bubble starts without a geo point; showPop sets one before it is made visible.
		mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, 81));
		popView.setVisibility(View.GONE);
		popView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Businesses.BusinessBasic bean = locations.businessesBasic.get(selectedIndex);
				Intent i = new Intent(UserVisitMapActivity.this, RestaurantDetailActivity.class);
				i.putExtra("diary_place", bean);
				startActivity(i);
			}
		});
	}

	private View popView;

	private Handler handler = new Handler();

	private void request() {
		if (getUserVisitProtocol != null) {
			getUserVisitProtocol.cancel();
			getUserVisitProtocol = null;
		}
		getUserVisitProtocol = WebAPI.getUserVisit(this, userId);
		getUserVisitProtocol.startTrans(new Protocol.OnJsonProtocolResult(Businesses.BusinessesBasic.class) {

			@Override
			public void onResult(Bean bean) {
				// Assigned on the callback thread; the posted runnable reads it after it is set.
				locations = (Businesses.BusinessesBasic) bean;
				Logger.e("点数： " + locations.businessesBasic.size());
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// An empty result skips the overlay, and the map stays uncentred.
							if (locations != null && !locations.businessesBasic.isEmpty()) {
								createOverlay();
							}
							Common.dismissProgress();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(Exception exception) {
				Logger.w(exception);
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							Common.dismissProgress();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});

			}

		});
	}

	@Override
	protected void onPause() {
		// The map manager stops with the activity and is restarted in onResume.
		if (App.app.mBMapMan != null) {
			App.app.mBMapMan.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		if (App.app.mBMapMan != null) {
			App.app.mBMapMan.start();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Cancels the request and drops pending runnables, so no overlay is built after teardown.
		super.onDestroy();
		if (getUserVisitProtocol != null) {
			getUserVisitProtocol.cancel();
			getUserVisitProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}
}
