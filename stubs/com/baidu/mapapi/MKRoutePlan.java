/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): a driving or walking plan of routes. */
package com.baidu.mapapi;

public class MKRoutePlan {
    private final MKRoute route;

    MKRoutePlan(MKRoute route) {
        this.route = route;
    }

    public MKRoute getRoute(int i) {
        return i == 0 ? route : null;
    }
}
