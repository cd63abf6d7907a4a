/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): a map view that keeps its overlays, centre and zoom,
   projects with plain Web Mercator (256 px tiles), places children at their LayoutParams point, pans on drag
   and hands taps to its overlays. It draws no map tiles. */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 19;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize(zoom);
            out.x = (int) Math.round(x(in.getLongitudeE6() / 1e6, world) - x(centerLon(), world) + getWidth() / 2.0);
            out.y = (int) Math.round(y(in.getLatitudeE6() / 1e6, world) - y(centerLat(), world) + getHeight() / 2.0);
            return out;
        }
    };
    private GeoPoint center = new GeoPoint(39908700, 116397500);
    private int zoom = 12;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
    }

    public int getLatitudeSpan() {
        double world = worldSize(zoom);
        double cy = y(centerLat(), world);
        return (int) ((lat(cy - getHeight() / 2.0, world) - lat(cy + getHeight() / 2.0, world)) * 1e6);
    }

    public int getLongitudeSpan() {
        return (int) (getWidth() / worldSize(zoom) * 360 * 1e6);
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * Ignored in this stub, so no zoom buttons appear, unlike the SDK, where true shows the
     * built-in zoom controls.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Ignored here, since this stub never animates a zoom.
     */
    public void setDrawOverlayWhenZooming(boolean on) {
    }

    void moveTo(GeoPoint p) {
        center = new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
        requestLayout();
        invalidate();
    }

    int zoomTo(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        requestLayout();
        invalidate();
        return zoom;
    }

    GeoPoint fromPixels(float px, float py) {
        double world = worldSize(zoom);
        double wx = x(centerLon(), world) + px - getWidth() / 2.0;
        double wy = y(centerLat(), world) + py - getHeight() / 2.0;
        return new GeoPoint((int) (lat(wy, world) * 1e6), (int) ((wx / world * 360 - 180) * 1e6));
    }

    private double centerLat() {
        return center.getLatitudeE6() / 1e6;
    }

    private double centerLon() {
        return center.getLongitudeE6() / 1e6;
    }

    private static double worldSize(int zoom) {
        return 256.0 * (1 << zoom);
    }

    private static double x(double lon, double world) {
        return (lon + 180) / 360 * world;
    }

    private static double y(double lat, double world) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    private static double lat(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            int alignment = Gravity.TOP | Gravity.LEFT;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                alignment = lp.alignment;
                if (lp.point != null) {
                    Point p = projection.toPixels(lp.point, null);
                    x = p.x;
                    y = p.y;
                }
            }
            int horizontal = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = alignment & Gravity.VERTICAL_GRAVITY_MASK;
            x -= horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0;
            y -= vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0;
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        List<Overlay> current = new ArrayList<Overlay>(overlays);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).onTouchEvent(e, this)) {
                return true;
            }
        }
        // Only a one-pointer drag and a tap are handled here; a two-finger pinch does not zoom as
        // it does on the SDK map.
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = e.getX();
            downY = lastY = e.getY();
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop) {
                dragging = true;
            }
            if (dragging) {
                moveTo(fromPixels(getWidth() / 2f + lastX - e.getX(), getHeight() / 2f + lastY - e.getY()));
                lastX = e.getX();
                lastY = e.getY();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                GeoPoint p = fromPixels(e.getX(), e.getY());
                for (int i = current.size() - 1; i >= 0; i--) {
                    if (current.get(i).onTap(p, this)) {
                        break;
                    }
                }
            }
            return true;
        default:
            return super.onTouchEvent(e);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public GeoPoint point;
        private final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
