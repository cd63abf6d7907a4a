/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): a route, here the straight leg from start to end. */
package com.baidu.mapapi;

public class MKRoute {
    private final GeoPoint start;
    private final GeoPoint end;

    MKRoute(GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
    }

    GeoPoint start() {
        return start;
    }

    GeoPoint end() {
        return end;
    }
}
