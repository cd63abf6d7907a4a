/*
 * A Baidu MapView subclass that reports pans and zooms to a listener, zooms in on a quick double
 * tap, and repaints on a timer while animations run. Zoom changes are noticed in dispatchDraw by
 * comparing against the last seen level. Pans are noticed on ACTION_UP when the center moved more
 * than 20 E6 units on either axis. FootprintsOverlays calls fireOnOverlayTouched so that a tap on
 * a marker does not pair with a map tap into a double tap. addAnimatingObject and
 * removeAnimatingObject must be called in pairs, because a counter keeps the repaint timer alive.
 */
package com.cyveren.yummydiary.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.cyveren.lib.quad.QuadtreePoint;

import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class FootprintMapsView extends MapView {
	public interface OnPanAndZoomListener {
		public void onPan();

		public void onZoom();
	}

	public interface DetachWindowListener {
		public void onDetachedFromWindow(View view);
	}

	private static final long TIME_INITIAL = -1;
	private static final long TIME_DOUBLE_TAP = 250;

	public static final int MAX_CACHE_SIZE = 200;
	
	private OnPanAndZoomListener mListener;
	private DetachWindowListener mDetachWindowListener;

	private long lastTouchTime = 0;
	/**
	 * Number of outstanding addAnimatingObject calls; the repaint timer runs while this is above
	 * zero.
	 */
	private int mAnimatingObject = 0;
	private Timer mTimer;
	private Handler mHandler;
	/**
	 * Center recorded at the last ACTION_UP, updated in place. Starting at (0, 0), the first
	 * release anywhere away from the origin counts as a pan.
	 */
	private GeoPoint oldCenterGeoPoint = new GeoPoint(0, 0);
	/**
	 * Starts at -1 so the first dispatchDraw sees a different level and reports onZoom once.
	 */
	protected int oldZoomLevel = -1;

	public FootprintMapsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FootprintMapsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mHandler = new Handler();
	}

	/**
	 * Strict bounds test against the visible span, centered on the map center. For example, with
	 * center latitude 30,000,000 and span 2,000,000, only latitudes strictly between 29,000,000
	 * and 31,000,000 pass.
	 */
	public boolean contains(QuadtreePoint item) {
		GeoPoint center = getMapCenter();
		int minLatitude = center.getLatitudeE6() - getLatitudeSpan() / 2;
		int maxLatitude = center.getLatitudeE6() + getLatitudeSpan() / 2;
		int minLongitude = center.getLongitudeE6() - getLongitudeSpan() / 2;
		int maxLongitude = center.getLongitudeE6() + getLongitudeSpan() / 2;

		return item.getLatitudeE6() > minLatitude && item.getLatitudeE6() < maxLatitude && item.getLongitudeE6() > minLongitude
				&& item.getLongitudeE6() < maxLongitude;
	}

	/**
	 * Keeps only the FootprintsOverlays whose timestap equals time and drops older batches;
	 * overlays of other types stay. The iterator's remove allows deletion during the loop.
	 */
	public void clearOverlay(final long time) {
		Iterator<Overlay> iterator = getOverlays().iterator();
		while (iterator.hasNext()) {
			Overlay overlay = iterator.next();
			if (overlay instanceof FootprintsOverlays) {
				FootprintsOverlays fo = (FootprintsOverlays) overlay;
				if (fo.timestap != time) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Recycles each FootprintsOverlays thumbnail through clear() first, then removes every overlay
	 * of any type.
	 */
	public void clearOverlay() {
		Iterable<Overlay> iterable = getOverlays();
		for (Overlay overlay : iterable) {
			if (overlay instanceof FootprintsOverlays) {
				FootprintsOverlays fo = (FootprintsOverlays) overlay;
				fo.clear();
			}
		}
		getOverlays().clear();
	}

	public void addPhotoOverlays(Collection<FootprintsOverlays> photoOverlays) {
	}

	private void trimCache() {
	}

	public void setOnPanListener(OnPanAndZoomListener onPanAndZoomListener) {
		mListener = onPanAndZoomListener;
	}

	public void setDetachWindowListener(DetachWindowListener listener) {
		this.mDetachWindowListener = listener;

	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the timer so its ticks no longer post invalidates to a detached view. The listener
		// is told before the superclass detaches.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mDetachWindowListener != null) {
			mDetachWindowListener.onDetachedFromWindow(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The level is recorded even when no listener is set, so a listener added later hears only
		// later changes.
		if (this.getZoomLevel() != oldZoomLevel) {
			if (mListener != null) {
				mListener.onZoom();
				trimCache();
			}
			oldZoomLevel = this.getZoomLevel();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * The first call starts a Timer that fires immediately and then every 50 ms. Each tick posts
	 * invalidate back to the UI thread, because the timer runs on its own thread.
	 */
	public void addAnimatingObject() {
		mAnimatingObject++;
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					post(new Runnable() {

						@Override
						public void run() {
							invalidate();
						}
					});
				}
			}, 0, 50);
		}
	}

	public void removeAnimatingObject() {
		mAnimatingObject--;

		// The timer stops only when every add has been matched by a remove; a later add starts a
		// fresh Timer.
		if (mAnimatingObject == 0 && mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Clears the pending first tap, so the next map tap starts a new double-tap window.
	 */
	public void fireOnOverlayTouched() {
		lastTouchTime=0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// lastTouchTime of 0 means no first tap is pending. A second down within 250 ms zooms in
		// around the touch point and clears the window, so a third quick tap starts a new pair.
		// A later down starts a new window instead.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// single tap, check if it is double tap
			if (lastTouchTime == 0) {
				lastTouchTime = System.currentTimeMillis();
			} else {
				long now = System.currentTimeMillis();
				if (now - lastTouchTime <= TIME_DOUBLE_TAP) {
					// yes, it is a double tap, zoom in!
					getController().zoomInFixing((int) ev.getX(), (int) ev.getY());
					lastTouchTime = 0;
				} else {
					lastTouchTime = now;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint currentCenterGeoPoint = getMapCenter();
			if (mListener != null) {
				if (oldCenterGeoPoint == null) {
					mListener.onPan();
					trimCache();
				} else {
					int distanceLatitude = Math.abs(currentCenterGeoPoint.getLatitudeE6() - oldCenterGeoPoint.getLatitudeE6());
					int distanceLongitude = Math.abs(currentCenterGeoPoint.getLongitudeE6() - oldCenterGeoPoint.getLongitudeE6());
					// The threshold filters tiny drifts. For example, a center that moved from
					// latitude 30,000,000 to 30,000,015 with the same longitude fires no onPan.
					if (distanceLatitude > 20 || distanceLongitude > 20) {
						mListener.onPan();
						trimCache();
					}
				}
			}
			oldCenterGeoPoint.setLatitudeE6(currentCenterGeoPoint.getLatitudeE6());
			oldCenterGeoPoint.setLongitudeE6(currentCenterGeoPoint.getLongitudeE6());
		}
		return super.onTouchEvent(event);
	}

}
