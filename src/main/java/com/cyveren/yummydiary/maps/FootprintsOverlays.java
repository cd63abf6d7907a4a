/*
 * An ItemizedOverlay that draws one quadtree cluster as a single marker at the cluster's max-value
 * point. The marker is built from three layers: a thumbnail loaded asynchronously from that
 * point's first image URL, a frame bitmap chosen by cluster size, and a count bubble when the
 * cluster holds more than one item. setCluster starts the image load, and the load callback stores
 * the bitmap and posts an invalidate on the map view. Touches inside the marker square go through
 * a GestureDetector, which reports single and double taps on the cluster to OnTapListener. The
 * frame bitmaps and the bubble drawable are static, shared by every instance, and decoded lazily
 * on first draw.
 */
package com.cyveren.yummydiary.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.quad.QuadtreeCluster;
import com.cyveren.lib.quad.QuadtreePoint;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.UserFootprintsBean;

public class FootprintsOverlays extends ItemizedOverlay<OverlayItem> {
	/**
	 * Shared by every instance. While true, onTouchEvent skips the hit test. checkLock sets it and
	 * schedules its reset 200 ms later.
	 */
	public static boolean TOUCH_LOCK = false;
	private Context mContext;

	private QuadtreeCluster mCluster;
	/**
	 * Item count cached by setCluster and updateCount. The bubble shows this value, while the
	 * frame choice in draw reads the cluster directly.
	 */
	private int count;
	private Bitmap bitmap;
	/**
	 * Batch marker that FootprintMapsView.clearOverlay(long) compares against to keep the current
	 * batch.
	 */
	public long timestap;
	public String name;
	private FootprintMapsView mMapView;
	GestureDetector mGestureDetector;
	private OnTapListener tapListener;
	
	/**
	 * Decoded once on first need. If decoding runs out of memory, the field stays null and that
	 * size of frame is simply not drawn.
	 */
	private static Bitmap _1ImageBack;
	private static Bitmap _2ImageBack;
	private static Bitmap _3ImageBack;
	private static Drawable _num_back;
	
	/**
	 * populate() must run after setCluster, because createItem reads mCluster.
	 */
	public FootprintsOverlays(QuadtreeCluster cluster, FootprintMapsView mapView,Context context) {
		super(context.getResources().getDrawable(R.drawable.icon_f));
		this.mContext=context;
		mMapView=mapView;
		setCluster(cluster);
		
		mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (tapListener != null && tapListener.onDoubleTap(mCluster)) {
					return true;
				}
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning false leaves the down event unconsumed here, so onTouchEvent hands it
				// to the superclass and the map can still start a drag.
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// onSingleTapConfirmed fires only after the double-tap timeout passes, so the
				// first half of a double tap is not also reported as a tap.
				if (tapListener != null && tapListener.onTap(mCluster)) {
					return true;
				}
				return super.onSingleTapConfirmed(e);
			}

		}, null);
		populate();
	}

	/**
	 * Swaps in a new cluster and count without reloading the thumbnail.
	 */
	public void updateCount(QuadtreeCluster cluster) {
		this.mCluster = cluster;
		this.count = mCluster.getItems().size();
		populate();
	}

	public void setCluster(QuadtreeCluster cluster) {
		this.mCluster = cluster;
		this.count = mCluster.getItems().size();
		
		QuadtreePoint<UserFootprintsBean.UserFootprintBean> point = mCluster.getMaxValuePoint();
		// A point without images leaves bitmap null, so only the frame and the bubble are drawn.
		if (point.getItem().images.size() > 0) {
			String url = point.getItem().images.get(0);
			ImageCacheProtocol.Reciever local = new ImageCacheProtocol.Reciever() {

				@Override
				public void onRecieve(String url, BitmapDrawable bitmap) {

					mContext.getResources().getDimensionPixelSize(R.dimen.footprint_border_width);
					try {
						Bitmap res=bitmap.getBitmap();
						// The bitmap is stored before the redraw is posted, so the next draw finds
						// it. An OutOfMemoryError leaves the previous bitmap in place.
						FootprintsOverlays.this.bitmap=res;

						mMapView.post(new Runnable() {

							@Override
							public void run() {
								mMapView.invalidate();
							}
						});

					} catch (OutOfMemoryError e) {
					}
				}

				@Override
				public void onProgress(String url, int progress) {
					
				}

				@Override
				public void onException(String url, Exception e) {
					
				}

				@Override
				public boolean receiving() {
					return true;
				}
			};

			ImageCacheProtocol protocol = new ImageCacheProtocol(mContext, url);
			protocol.startTrans(local);
		}
	}
	
	public QuadtreeCluster getQuadtreeCluster() {
		return mCluster;
	}

	@Override
	protected OverlayItem createItem(int index) {
		
		// Every index maps to the cluster's max-value point; with size() returning 1, there is one
		// item per overlay.
		QuadtreePoint<UserFootprintsBean.UserFootprintBean> point = mCluster.getMaxValuePoint();
		GeoPoint geoPoint = point.toGeoPoint();
		OverlayItem item = new OverlayItem(geoPoint, "", "");
		
		return item;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		Projection projection = mapView.getProjection();

		GeoPoint geoPoint = getItem(0).getPoint();
		Point point = projection.toPixels(geoPoint, null);
		// The thumbnail fills a square centered on the projected point; a null src scales the
		// whole bitmap into it. For example, point (400, 300) with a side of 60 gives dest (370,
		// 270)-(430, 330).
		int squareSize = this.mContext.getResources().getDimensionPixelSize(R.dimen.footprint_border_width);
		int leftSide = point.x - squareSize / 2;
		int topSide= point.y - squareSize / 2;
		
		int count = mCluster.getItems().size();
		
		if (bitmap != null) {
			Rect src = null;
			Rect dest = new Rect(leftSide, topSide, leftSide + squareSize, topSide + squareSize);
			Paint dPaint = new Paint();
			canvas.drawBitmap(bitmap, src, dest, dPaint);		
		}
		
		Bitmap back = null;
		try {
			// Frame by size: 1 and 2 have their own frames, and 3 or more share one. An empty
			// cluster gets no frame.
			if (count == 1) {
				if(_1ImageBack==null){
					_1ImageBack = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_photo_overlay_1);
				}
				back=_1ImageBack;
			} else if (count == 2) {
				
				if(_2ImageBack==null){
					_2ImageBack = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_photo_overlay_2);
				}
				back=_2ImageBack;

			} else if (count >= 3) {
				if(_3ImageBack==null){
					_3ImageBack = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_photo_overlay_3);
				}
				back=_3ImageBack;
			}
		} catch (OutOfMemoryError e) {
		}
		
		if(back!=null){
			canvas.drawBitmap(back, point.x- back.getWidth()/2, point.y- back.getHeight()/2, new Paint());
		}
		
		
		try {
			if(null==_num_back)
				_num_back = mContext.getResources().getDrawable(R.drawable.num_back);
		} catch (OutOfMemoryError e1) {
		}
		// The bubble's right edge is aligned with the maps_square_height square, at its top. For
		// example, with x = 400, square 80, text width 14 and padding 6: l = 360 and offsetX = 360
		// + 80 - 26 = 414. With a bubble height of 30, tWidth = max(30, 26) = 30, so the bubble
		// spans 414 to 444 and reaches past the square.
		if (this.count > 1&&_num_back != null) {
			int squareOffset = getSquareSize();
			int l = point.x - squareOffset / 2;
			int t = point.y - squareOffset / 2;

			Paint paint = new Paint();
			paint.setTextSize((float) mContext.getResources().getDimensionPixelSize(R.dimen.maps_font_size));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setColor(mContext.getResources().getColor(R.color.white));
			
			int border = mContext.getResources().getDimensionPixelSize(R.dimen.maps_bubble_padding);
			int width = mContext.getResources().getDimensionPixelSize(R.dimen.maps_bubble_height);
			int textWidth = (int) paint.measureText(String.valueOf(this.count));


			int offsetX = l + squareOffset - (textWidth + border * 2);
			int tWidth = Math.max(width, textWidth + border * 2);

			Rect rect = new Rect(offsetX, t, offsetX + tWidth, t + width);
			
			_num_back.setAlpha(255);
			_num_back.setBounds(rect);
			_num_back.draw(canvas);
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;

			// The text is centered horizontally in tWidth, and its baseline is shifted down by
			// half the space left over between the bubble height and textHeight.
			canvas.drawText(String.valueOf(this.count), (tWidth - textWidth) / 2 + offsetX, t + textHeight - (width - textHeight) / 2, paint);
		}
		
	}

	@Override
	protected boolean onTap(int i) {
		return super.onTap(i);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	}

	/**
	 * Recycles the thumbnail; after this, draw shows only the frame and the bubble.
	 */
	public void clear() {

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public int getSquareSize() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.maps_square_height);
	}

	interface OnTapListener {
		public boolean onDoubleTap(QuadtreeCluster cluster);

		public boolean onTap(QuadtreeCluster cluster);
	}

	public void setOnTapListener(OnTapListener mListener) {
		this.tapListener = mListener;
	}
	
	/**
	 * Returns true if the lock is already held. Otherwise it takes the lock, queues its release on
	 * the map view's handler after 200 ms, and returns false.
	 */
	private synchronized boolean checkLock() {
		if (TOUCH_LOCK) {
			return true;
		} else {
			TOUCH_LOCK = true;
			mMapView.getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					removeLock();
				}
			}, 200);
			return false;
		}
	}
	
	public synchronized static void removeLock() {
		TOUCH_LOCK = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// While locked, every event goes straight to the superclass.
		if (TOUCH_LOCK)
		{}
		else{
			// Hit test against a maps_square_height square around the max-value point. A touch
			// outside is passed on. A touch inside clears the map's double-tap state and goes to
			// the gesture detector first.
			Projection projection = mMapView.getProjection();
			Point point = new Point();
			projection.toPixels(mCluster.getMaxValuePoint().toGeoPoint(), point);
			Rect rect = new Rect(point.x - getSquareSize() / 2, point.y - getSquareSize() / 2, point.x + getSquareSize() / 2, point.y + getSquareSize()
					/ 2);

			int x = (int) e.getX();
			int y = (int) e.getY();
			if (!rect.contains(x, y)) {
				return super.onTouchEvent(e, mapView);
			}
			mMapView.fireOnOverlayTouched();
			
			// The detector consumes the event only when a listener accepted the tap; otherwise the
			// event falls through to the superclass.
			if (mGestureDetector.onTouchEvent(e)) {
				return true;
			}

		}
		return super.onTouchEvent(e, mapView);
	}
	
}
