/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): draws a transit plan as a line from start to end. */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;

public class TransitOverlay extends Overlay {
    private MKTransitRoutePlan plan;

    public TransitOverlay(Activity activity, MapView mapView) {
    }

    public void setData(MKTransitRoutePlan plan) {
        this.plan = plan;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow && plan != null) {
            RouteOverlay.drawLeg(canvas, mapView, plan.leg());
        }
    }
}
