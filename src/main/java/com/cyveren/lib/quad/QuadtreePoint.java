/*
 * A latitude and longitude pair with an optional payload item, used as both the points and the
 * region corners of the quadtree. It converts to the map library's microdegree GeoPoint and,
 * through a Projection, to screen pixels. It measures distance in meters, in pixels and in squared
 * degrees. Points are ordered by their items, and the coordinates are mutable so that bounding
 * boxes can be widened in place.
 */
package com.cyveren.lib.quad;

import android.graphics.Point;
import android.location.Location;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.Projection;

public class QuadtreePoint<T extends Comparable> implements Comparable<QuadtreePoint> {
	private double mLatitude;
	private double mLongitude;
	private T mItem;
	/**
	 * Points made here have a null item, so compareTo must not be called on them, either directly
	 * or through sorting.
	 */
	public QuadtreePoint(double latitude, double longitude) {
		this(latitude, longitude, null);
	}
	public QuadtreePoint(double latitude, double longitude, T tItem) {
		mLatitude = latitude;
		mLongitude = longitude;
		mItem = tItem;
	}

	public static QuadtreePoint fromGeoPoint(GeoPoint geoPoint) {
		// Microdegree ints become degrees: 39904200 gives 39.9042.
		return new QuadtreePoint(geoPoint.getLatitudeE6() / 1E06, geoPoint.getLongitudeE6() / 1E06);
	}

	/**
	 * Location.distanceBetween returns meters along the WGS84 ellipsoid in results[0].
	 */
	public static double getMeterDistance(QuadtreePoint ptA, QuadtreePoint ptB) {
		float[] results = new float[1];
		Location.distanceBetween(ptA.getLatitude(), ptA.getLongitude(), ptB.getLatitude(), ptB.getLongitude(), results);
		return results[0];
	}

	public static double getPixelDistance(QuadtreePoint ptA, QuadtreePoint ptB, Projection projection) {
		Point pixelPoint1 = ptA.toPixelPoint(projection);
		Point pixelPoint2 = ptB.toPixelPoint(projection);

		double dx = pixelPoint1.x - pixelPoint2.x;
		double dy = pixelPoint1.y - pixelPoint2.y;

		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Ordering comes entirely from the items; a null item on this point throws
	 * NullPointerException.
	 */
	public int compareTo(QuadtreePoint another) {
		return mItem.compareTo(another.mItem);
	}
	/**
	 * Uses raw degree differences, with no scaling for latitude, so it is only good for rough
	 * comparisons.
	 */
	public double distanceInDegreesSquared(QuadtreePoint point) {
		double dlat = point.getLatitude() - getLatitude();
		double dlong = point.getLongitude() - getLongitude();

		return dlat * dlat + dlong * dlong;
	}

	/**
	 * Shallow copy: the item object is shared.
	 */
	public QuadtreePoint<T> getCopy() {
		return new QuadtreePoint(mLatitude, mLongitude, mItem);
	}

	/**
	 * pixelPoint1 is this point's pixel position, already computed by the caller; passing null
	 * makes the method project it here.
	 */
	public double getDistanceInPixelsTo(QuadtreePoint point, Projection projection, Point pixelPoint1) {
		Point pixelPoint2 = point.toPixelPoint(projection);

		if (pixelPoint1 == null)
			pixelPoint1 = toPixelPoint(projection);

		double dx = pixelPoint2.x - pixelPoint1.x;
		double dy = pixelPoint2.y - pixelPoint1.y;

		return Math.sqrt(dx * dx + dy * dy);
	}

	public T getItem() {
		return mItem;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public int getLatitudeE6() {
		// The cast truncates toward zero: 1.0000019 gives 1000001.
		return (int) (1000000 * mLatitude);
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getLongitudeE6() {
		return (int) (1000000 * mLongitude);
	}

	/**
	 * Both coordinates are scaled and the item is kept; Quadtree uses a factor of 0.5 to halve a
	 * half-dimension.
	 */
	public QuadtreePoint getScaledCopy(double d) {
		QuadtreePoint scaledCopy = getCopy();
		scaledCopy.mLatitude *= d;
		scaledCopy.mLongitude *= d;

		return scaledCopy;
	}

	/**
	 * Exact double equality on the coordinates only; the items are ignored.
	 */
	public boolean isEqual(QuadtreePoint line) {
		return (line != null && line.mLatitude == mLatitude && line.mLongitude == mLongitude);
	}
	/**
	 * True when this latitude is not greater and this longitude not less than the argument's;
	 * equal points satisfy both this test and the next.
	 */
	public boolean isMoreNorthwestern(QuadtreePoint point) {
		return (mLatitude <= point.getLatitude() && mLongitude >= point.getLongitude());
	}

	public boolean isMoreSoutheastern(QuadtreePoint point) {
		return (mLatitude >= point.getLatitude() && mLongitude <= point.getLongitude());
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public GeoPoint toGeoPoint() {
		// Truncates to microdegrees the same way as getLatitudeE6.
		return new GeoPoint((int) (1000000 * mLatitude), (int) (1000000 * mLongitude));
	}

	public Point toPixelPoint(Projection projection) {
		// Pixel results depend on the projection's current state, so they change when the map pans
		// or zooms.
		return projection.toPixels(toGeoPoint(), null);
	}
}
