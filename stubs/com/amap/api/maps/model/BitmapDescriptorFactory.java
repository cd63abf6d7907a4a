/* Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): makes marker icons (the stand-in map draws none). */
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor();
    }
}
