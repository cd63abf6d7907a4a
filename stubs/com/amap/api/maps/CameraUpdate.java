/* Stand-in for the AMap 3D map SDK (com.amap.api.maps): a camera move. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    CameraPosition position() {
        return position;
    }
}
