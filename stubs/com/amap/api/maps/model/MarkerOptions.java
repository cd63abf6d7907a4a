/* Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): what a marker is made of. */
package com.amap.api.maps.model;

import java.util.ArrayList;

/**
 * Each setter stores its value and returns the same object for chaining.
 */
public final class MarkerOptions {
    private float anchorU, anchorV;
    private LatLng position;
    private ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
    private boolean perspective;
    private boolean draggable;
    private int period;

    public MarkerOptions() {
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
        this.icons = icons;
        return this;
    }

    public MarkerOptions perspective(boolean b) {
        perspective = b;
        return this;
    }

    public MarkerOptions draggable(boolean b) {
        draggable = b;
        return this;
    }

    public MarkerOptions period(int p) {
        period = p;
        return this;
    }
}
