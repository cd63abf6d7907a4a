/* Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): what a marker is made of; the stand-in map draws no
   markers, so the options are taken and not kept. */
package com.amap.api.maps.model;

import java.util.ArrayList;

public final class MarkerOptions {
    public MarkerOptions() {
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions position(LatLng p) {
        return this;
    }

    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
        return this;
    }

    public MarkerOptions perspective(boolean b) {
        return this;
    }

    public MarkerOptions draggable(boolean b) {
        return this;
    }

    public MarkerOptions period(int p) {
        return this;
    }
}
