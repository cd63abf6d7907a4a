/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): geo point to screen pixel conversion. */
package com.baidu.mapapi;

public interface Projection {
    android.graphics.Point toPixels(GeoPoint in, android.graphics.Point out);
}
