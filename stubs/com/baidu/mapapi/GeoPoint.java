/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): a point in micro-degrees. */
package com.baidu.mapapi;

/**
 * A mutable pair of integer coordinates with a readable toString.
 */
public class GeoPoint {
    private int latitudeE6;
    private int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    public void setLatitudeE6(int v) {
        latitudeE6 = v;
    }

    public void setLongitudeE6(int v) {
        longitudeE6 = v;
    }

    @Override
    public String toString() {
        return "GeoPoint: Latitude: " + latitudeE6 + ", Longitude: " + longitudeE6;
    }
}
