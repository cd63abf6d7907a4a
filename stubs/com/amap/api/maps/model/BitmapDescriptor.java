/* Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): a marker icon (null bitmap: the default marker). */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
