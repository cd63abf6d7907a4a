/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): moves and zooms its MapView at once (no animation). */
package com.baidu.mapapi;

import android.graphics.Point;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint p) {
        mapView.moveTo(p);
    }

    public int setZoom(int level) {
        return mapView.zoomTo(level);
    }

    public boolean zoomIn() {
        int before = mapView.getZoomLevel();
        return mapView.zoomTo(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = mapView.getZoomLevel();
        return mapView.zoomTo(before - 1) != before;
    }

    /** Zooms in one level keeping the point under (x, y) where it is on screen. */
    public boolean zoomInFixing(int x, int y) {
        GeoPoint fixed = mapView.fromPixels(x, y);
        if (!zoomIn()) {
            return false;
        }
        Point now = mapView.getProjection().toPixels(fixed, null);
        mapView.moveTo(mapView.fromPixels(mapView.getWidth() / 2f + now.x - x, mapView.getHeight() / 2f + now.y - y));
        return true;
    }

    public void animateTo(GeoPoint p) {
        setCenter(p);
    }

    public void animateTo(GeoPoint p, Runnable whenDone) {
        setCenter(p);
        if (whenDone != null) {
            mapView.post(whenDone);
        }
    }

    /** Picks the closest zoom whose visible spans still hold the given spans. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        for (int level = 19; mapView.zoomTo(level) == level; level--) {
            if (mapView.getLatitudeSpan() >= latSpanE6 && mapView.getLongitudeSpan() >= lonSpanE6) {
                return;
            }
        }
    }
}
