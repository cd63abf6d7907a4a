/*
 * Shows one user's footprints on a Baidu map, grouped into clusters through a shared quadtree.
 * onCreate sets up the map manager, the view and the buttons, then requestFootprints fetches the
 * footprints and adds each located one to the quadtree. Back on the UI thread, updateClusters
 * builds one FootprintsOverlays per cluster and setCenter zooms to the leading cluster. Each pan
 * or zoom later posts message 0 to the handler, which reclusters the visible area. The destory
 * flag, set in onDestroy, stops callbacks that arrive after the activity is gone.
 */
package com.cyveren.yummydiary.maps;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.Overlay;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.quad.Quadtree;
import com.cyveren.lib.quad.QuadtreeCluster;
import com.cyveren.lib.quad.QuadtreePoint;
import com.cyveren.lib.quad.QuadtreeRegion;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.UserFootprintsBean;
import com.cyveren.yummydiary.bean.UserFootprintsBean.UserFootprintBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class UserFootprintsActivity extends MapActivity{
	
	/**
	 * MIN_ZOOM_LEVEL is not read in this class. MAX_ZOOM_LEVEL is the starting zoom, and it is
	 * also the level at or below which updateClusters clusters the whole globe.
	 */
	static final int MIN_ZOOM_LEVEL = 16;
	static final int MAX_ZOOM_LEVEL = 5;
	private int userId;
	FootprintMapsView mMapView;
	MapController mMapController;
	private int mCurrentZoomLevel = -1;
	QuadtreeRegion mCurrentRegion;
	private Quadtree<UserFootprintBean> mQuadtree;
	private ArrayList<QuadtreeCluster> mCurrentClusters;
	FootprintImagePopup popup;
	
	BMapManager mBMapMan = null;
	
	/**
	 * Message 0 recomputes the clusters for the current view. Message 1 only forces the map to
	 * redraw.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				updateClusters(true);
			}else if(msg.what==1){
				Logger.e("mMapView.invalidate();");
				mMapView.invalidate();
			}
		};
	};
	private boolean destory = false;
	private UserFootprintsBean userFootprintsBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The quadtree comes from Quadtree.getGlobalQuadtree, not from a new instance, so its
		// points live outside this activity.
		mQuadtree = Quadtree.getGlobalQuadtree();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The launching intent must carry an int "user_id" extra, or this line fails before the
		// layout is set.
		userId = getIntent().getExtras().getInt("user_id");
		setContentView(R.layout.a_user_footprints);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(this);
		
		View titleView = View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		((TextView)titleView).setText("足迹");
		titleBar.addLeftView(titleView);
		
		if(mBMapMan==null){
			mBMapMan = new BMapManager(getApplication());
			mBMapMan.init("YOUR_BAIDU_MAP_KEY", new MKGeneralListener() {
				
				@Override
				public void onGetPermissionState(int iError) {
				}
				
				@Override
				public void onGetNetworkState(int iError) {
				}
			});
		}
		mBMapMan.start();
		super.initMapActivity(mBMapMan);
		mMapView = (FootprintMapsView) findViewById(R.id.bmapView);
		mMapView.setDetachWindowListener(new FootprintMapsView.DetachWindowListener() {
			@Override
			public void onDetachedFromWindow(View paramView) {
			}
		});
		
		mMapView.setClickable(true);
		mMapView.setEnabled(true);
		// Each pan or zoom queues its own recompute 200 ms later. Extra ones cost little, because
		// updateClusters returns early when the view is unchanged.
		mMapView.setOnPanListener(new FootprintMapsView.OnPanAndZoomListener() {
			@Override
			public void onZoom() {
				handler.sendEmptyMessageDelayed(0, 200);
			}
			
			@Override
			public void onPan() {
				handler.sendEmptyMessageDelayed(0, 200);
			}
		});
		mMapController = mMapView.getController();
		// Coordinates are in microdegrees, so this point is 39.934717°, 116.391735°.
		mMapController.setCenter(new GeoPoint(39934717, 116391735));
		mMapView.oldZoomLevel = MAX_ZOOM_LEVEL;
		mCurrentZoomLevel =  MAX_ZOOM_LEVEL;
		mMapController.setZoom(mMapView.oldZoomLevel);
		findViewById(R.id.map_zoom_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.zoomIn();
			}
		});
		findViewById(R.id.map_zoom_out_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.zoomOut();
			}
		});
		findViewById(R.id.all_images_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until clusters exist. Only clusters whose max-value point lies
				// inside the visible map are used, and each image of each footprint becomes its
				// own Images entry that records its index. The list reaches the next activity
				// through a static field, which is set before startActivity.
				if(mCurrentClusters!=null){
					ArrayList<Images> footprintsBeans = new ArrayList<Images>();
					for (QuadtreeCluster quadtreeCluster : mCurrentClusters) {
						QuadtreePoint maxValuePoint = quadtreeCluster.getMaxValuePoint();
						if(mMapView.contains(maxValuePoint)){
							for(int i=0;i<quadtreeCluster.getItems().size();i++){
								UserFootprintBean userFootprintBean = (UserFootprintBean) quadtreeCluster.getItems().get(i);
								for(int j=0;j<userFootprintBean.images.size();j++){
									Images images = new Images();
									images.footprintBean = userFootprintBean;
									images.indexOfImages = j;
									images.url = userFootprintBean.images.get(j);
									footprintsBeans.add(images);
								}
							}
						}
					}
					Intent intent = new Intent(getApplicationContext(),AllDiariesInMapActivity.class);
					AllDiariesInMapActivity.footprintsBeans = footprintsBeans;
					startActivity(intent);
				}
			}
		});
		
		requestFootprints();
	}
	/**
	 * Picks the cluster whose max-value item compares highest, then animates the map to its
	 * bounds. If the cluster list is empty, the map is left as it is.
	 */
	private void setCenter() {
		if(mCurrentClusters!=null){
			QuadtreeCluster quadtreeCluster = null;
			for (QuadtreeCluster quadtreeCluster1 : mCurrentClusters) {
				QuadtreePoint maxValuePoint = quadtreeCluster1.getMaxValuePoint();
				if(quadtreeCluster==null){
					quadtreeCluster = quadtreeCluster1;
				}else{
					if(quadtreeCluster.getMaxValuePoint().getItem().compareTo(maxValuePoint.getItem())<0){
						quadtreeCluster = quadtreeCluster1;
					}
				}
			}
			if(quadtreeCluster!=null)
				zoomToBoundingBox(quadtreeCluster,true);
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mBMapMan!=null){
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onDestroy();
		// Callbacks still in flight check destory, and the request is cancelled so its result is
		// dropped.
		destory=true;
		if(protocol!=null){
			protocol.cancel();
			protocol = null;
		}
	}
	
	private Protocol protocol;
	private void requestFootprints(){
		Common.showProgress(this,false);
		protocol = WebAPI.getUserFootprints(getApplicationContext(),userId);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(UserFootprintsBean.class) {
			
			@Override
			public void onResult(Bean bean) {
				// destory is checked again after the quadtree is filled and again inside the
				// Runnable, because the activity can be destroyed between posting the work and
				// running it.
				if(destory){
					return ;
				}
				userFootprintsBean = (UserFootprintsBean) bean;
				if(userFootprintsBean!=null){
					for (UserFootprintBean userFootprintBean : userFootprintsBean.footprints) {
						QuadtreePoint<UserFootprintBean> quadtreePoint = new QuadtreePoint<UserFootprintBean>(userFootprintBean.getLat(),userFootprintBean.getLon(),userFootprintBean);
						// A footprint with a zero latitude or a zero longitude is treated as
						// having no location and is left out of the quadtree.
						if(quadtreePoint.getLatitudeE6()!=0&&quadtreePoint.getLongitudeE6()!=0){
							mQuadtree.add(quadtreePoint);
						}
					}
				}
				if(destory){return ;}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(destory){return ;}
						createOverlay();
						setCenter();
						// A second redraw is forced 2 s after the overlays are first built.
						handler.sendEmptyMessageDelayed(1, 2000);
						Common.dismissProgress();
					}
				});
			}
			
			@Override
			public void onException(Exception e) {
				// On failure only the progress dialog goes away, so the map stays without
				// footprints.
				Logger.w(e);
				Common.dismissProgress();
			}
		});
	}
	
	/** 更新集合 **/
	private void updateClusters(boolean zoom) {
		if ((mQuadtree == null) || (mMapView == null) || (mMapView.getProjection() == null) || destory ) {
			return;
		}

		Log.e("", "mQuadtree : " + mQuadtree.getAllPointsInTree().size());
		// On the first call, the whole globe is clustered once.
		if (mCurrentRegion == null) {
			mCurrentRegion = QuadtreeRegion.getGlobalRegion();
		} else {
			QuadtreeRegion newRegion = QuadtreeRegion.fromMapViewGeometry(mMapView.getMapCenter(), mMapView.getLatitudeSpan(), mMapView.getLongitudeSpan());

			// At the same zoom, the clusters are rebuilt only when the view leaves the cached
			// region. The new region is twice the visible span, so small pans inside it cost
			// nothing.
			if (mCurrentZoomLevel == mMapView.getZoomLevel()) {
				// 当前区域已包含可见区域时，无需更新
				if (mCurrentRegion.containsRegion(newRegion)) {
					return;
				}

				mCurrentRegion = newRegion.getScaledCopy(2); // 对当前region进行放大
			} else if (mMapView.getZoomLevel() <= MAX_ZOOM_LEVEL) {
				// If the zoom changes to MAX_ZOOM_LEVEL or lower and the globe is already cached,
				// only the level is recorded and no reclustering is done.
				if (mCurrentRegion.isGlobalRegion()) {
					mCurrentZoomLevel = mMapView.getZoomLevel();
					return;
				}
				// global地图情况
				mCurrentRegion = QuadtreeRegion.getGlobalRegion();
			} else {
				mCurrentRegion = newRegion.getScaledCopy(2);
			}
		}

		// Points closer together than this pixel distance, under the current projection, are
		// merged into one cluster.
		int distance=getResources().getDimensionPixelOffset(R.dimen.clustering_distance);
		mCurrentClusters = mQuadtree.getClustersUsingPixelDistance(mCurrentRegion, distance, mMapView.getProjection());

		long timestap = System.currentTimeMillis();
		for(int i=0;i<mCurrentClusters.size();i++){
			QuadtreeCluster cluster = mCurrentClusters.get(i);
			boolean existed = false;
			for(Overlay overlay:mMapView.getOverlays()){
				if(overlay instanceof FootprintsOverlays){
					FootprintsOverlays diaryItemOverlays = ((FootprintsOverlays)overlay);
					// An overlay is reused when its cluster's max-value item compares equal to
					// this cluster's. The stamp check keeps one overlay from being claimed by two
					// clusters in the same pass.
					if((diaryItemOverlays.timestap!=timestap)&&(diaryItemOverlays.getQuadtreeCluster().getMaxValuePoint().getItem().compareTo(cluster.getMaxValuePoint().getItem())==0)){
						diaryItemOverlays.timestap = timestap;
						diaryItemOverlays.updateCount(cluster);
						existed = true;
						break;
					}
				}
			}
			if(!existed){
				FootprintsOverlays diaryItemOverlays = new FootprintsOverlays(cluster, mMapView,getApplicationContext());
				diaryItemOverlays.timestap = timestap;
				mMapView.getOverlays().add(diaryItemOverlays);
				diaryItemOverlays.name = cluster.getMaxValuePoint().toString();
				diaryItemOverlays.setOnTapListener(new FootprintsOverlays.OnTapListener() {
					@Override
					public boolean onTap(QuadtreeCluster cluster) {
						// zoom and animate to cluster bounds
						if(!zoomToBoundingBox(cluster, true)){
							showCluster(cluster);
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(QuadtreeCluster cluster) {
						// pan to the cluster's max value point
						GeoPoint geoPointCenter = cluster.getMaxValuePoint().toGeoPoint();
						mMapController.animateTo(geoPointCenter);
						// add cluster items to map
						showCluster(cluster);
						return true;
					}
				});
			}
		}
		// clearOverlay is given this pass's stamp. Overlays that no cluster matched still carry an
		// older one.
		mMapView.clearOverlay(timestap);
		
		mMapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity needs this override, and here it always reports true.
		return true;
	}
	
	private void createOverlay(){
		updateClusters(false);
	}
	
	private void showCluster(QuadtreeCluster cluster){
		// One popup is created lazily and reused for every cluster shown.
		if(popup==null){
			popup = new FootprintImagePopup(this);
		}
		popup.show(cluster.getItems());
	}
	
	public boolean zoomToBoundingBox(final QuadtreeCluster cluster, boolean animate) {
		final QuadtreePoint maxGeoPoint = cluster.getMaxGeoPoint();
		final QuadtreePoint minGeoPoint = cluster.getMinGeoPoint();
		cluster.getMaxValuePoint();
		// The center is the integer midpoint of the corner microdegrees, for example latitudes
		// 39900000 and 39950000 give 39925000.
		GeoPoint geoPointCenter = new GeoPoint((maxGeoPoint.getLatitudeE6() + minGeoPoint.getLatitudeE6()) / 2,(maxGeoPoint.getLongitudeE6() + minGeoPoint.getLongitudeE6()) / 2);
		// zoom to bounds only if the bounds are wider than 500 m
		boolean zoomable = canZoom(maxGeoPoint, minGeoPoint);
		if (zoomable) {
			
			double minLat = Math.min(maxGeoPoint.getLatitude(), minGeoPoint.getLatitude());
			double maxLat = Math.max(maxGeoPoint.getLatitude(), minGeoPoint.getLatitude());
			double minLon = Math.min(maxGeoPoint.getLongitude(), minGeoPoint.getLongitude());
			double maxLon = Math.max(maxGeoPoint.getLongitude(), minGeoPoint.getLongitude());
			
			int zoomLevel = getZoomForBounds(mMapView.getWidth(), minLat, maxLat, minLon, maxLon);

			mMapController.setZoom(zoomLevel);
			mMapController.animateTo(geoPointCenter);
			// The second animateTo carries a callback that posts message 0, so the clusters are
			// rebuilt for the new zoom once the animation ends.
			mMapController.animateTo(geoPointCenter, new Runnable() {
				
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			});
			
		} else {
			if (animate) {
				mMapController.animateTo(geoPointCenter);
				mMapView.invalidate();// force the map to redraw
			} else {
				mMapController.setCenter(geoPointCenter);
				// Without animation, the map is centered and zoomed to 98% of the cluster's span.
				mMapController.zoomToSpan((int) (0.98 * (maxGeoPoint.getLatitudeE6() - minGeoPoint.getLatitudeE6())),
						(int) (0.98 * (maxGeoPoint.getLongitudeE6() - minGeoPoint.getLongitudeE6())));
				mMapView.invalidate();
			}
		}
		return zoomable;
	}

	/**
	 * check whether can zoom to bounds: the east-west distance of the bounds
	 * must be more than 500m
	 * 
	 * @return true if can zoom
	 */
	public static boolean canZoom(QuadtreePoint maxPoint,QuadtreePoint minPoint) {
		
		float[] results = new float[1];
		// The distance is measured along the minimum latitude, from the min longitude to the max
		// longitude, so it is the east-west width. At the equator, 0.005° of longitude is about
		// 556 m, which passes the test.
		Location.distanceBetween(minPoint.getLatitude(), minPoint.getLongitude(),minPoint.getLatitude(), maxPoint.getLongitude(), results);
		if(results[0]>500){
			return true;
		}
		return false;
	}

	/**
	 * returns a map zoom level for the given boundaries
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param minLat
	 *            -90..90
	 * @param maxLat
	 *            -90..90
	 * @param minLng
	 *            -180..180
	 * @param maxLng
	 *            -180..180
	 * @return zoom level
	 */

	private int getZoomForBounds(int screenWidth, double minLat, double maxLat,double minLng, double maxLng) {
		double R = 6371;	  // km
		double lat1 = maxLat;
		double lon1 = maxLng;
		double lat2 = minLat;
		double lon2 = minLng;
		// Great-circle distance by the spherical law of cosines, with 57.2958 degrees per radian
		// and an earth radius in km.
		double d = R * Math.acos(Math.sin(lat1/57.2958)
		    * Math.sin(lat2/57.2958) + Math.cos(lat1/57.2958)
		    * Math.cos(lat2/57.2958) * Math.cos(lon2/57.2958 - lon1/57.2958));
		double distance = 1.6446 * d; // km
		// Subtracts log2 of distance over the screen diagonal (width·√2) from 8. For example, with
		// d = 10 km and width 720, distance is 16.446 and the diagonal is 1018.2; log2(0.01615) ≈
		// -5.95, so floor(13.95) gives 13.
		double zoom = Math.floor(8 - Math.log(distance / Math.sqrt(screenWidth * screenWidth * 2)) / Math.log(2));
		 // Bounds whose corners coincide always get level 11, whatever was computed above.
		 if (minLat == maxLat && minLng == maxLng) {
	          zoom = 11;
	        }

		return (int) zoom;
		
	}
}
