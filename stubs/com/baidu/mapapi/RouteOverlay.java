/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): draws a route as a line from start to end. */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class RouteOverlay extends Overlay {
    private MKRoute route;

    /**
     * Both arguments are ignored here; drawLeg takes the MapView passed to draw instead.
     */
    public RouteOverlay(Activity activity, MapView mapView) {
    }

    public void setData(MKRoute route) {
        this.route = route;
    }

    static void drawLeg(Canvas canvas, MapView mapView, MKRoute leg) {
        if (leg == null) {
            return;
        }
        Point a = mapView.getProjection().toPixels(leg.start(), null);
        Point b = mapView.getProjection().toPixels(leg.end(), null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xCC3A7BD5);
        paint.setStrokeWidth(6);
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            drawLeg(canvas, mapView, route);
        }
    }
}
