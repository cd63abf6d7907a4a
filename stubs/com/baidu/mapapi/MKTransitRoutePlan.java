/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): a transit plan, here one leg from start to end. */
package com.baidu.mapapi;

public class MKTransitRoutePlan {
    private final MKRoute leg;

    MKTransitRoutePlan(MKRoute leg) {
        this.leg = leg;
    }

    MKRoute leg() {
        return leg;
    }
}
