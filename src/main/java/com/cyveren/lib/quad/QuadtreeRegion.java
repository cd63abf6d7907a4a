/*
 * Axis-aligned latitude/longitude box used as a quadtree node's bounds, stored as a center point
 * plus half-extents in degrees. Its corner points are derived from those two values; the northwest
 * and southeast corners are built lazily and cached, and both the containment and intersection
 * tests work from those two cached corners. Factory methods build a region from a map view's
 * center and E6 spans, or one that covers the whole globe.
 */
package com.cyveren.lib.quad;

import com.baidu.mapapi.GeoPoint;

/**
 * 划定四叉树结点的范围
 * 
 */
public class QuadtreeRegion {

	private QuadtreePoint mCenter;
	private QuadtreePoint mHalfDimension; // 从中心到任意一点（东南角）的水平距离和垂直距离
	/**
	 * Cached corner with the lower latitude and higher longitude, built on first use by
	 * getNorthwestPoint.
	 */
	private QuadtreePoint mNorthwestPoint;
	/**
	 * Cached corner with the higher latitude and lower longitude, built on first use by
	 * getSoutheastPoint.
	 */
	private QuadtreePoint mSoutheastPoint;

	public QuadtreeRegion(QuadtreePoint center, QuadtreePoint halfDimension) {
		mCenter = center.getCopy();
		mHalfDimension = halfDimension.getCopy();
	}

	public static QuadtreeRegion fromMapViewGeometry(GeoPoint geoPoint, int spanLatitudeE6, int spanLongitudeE6) {
		// Spans are in millionths of a degree and cover the full view, so each is divided by 1E6
		// and then halved: a latitude span of 2,000,000 gives a half-extent of 1.0 degree.
		return new QuadtreeRegion(QuadtreePoint.fromGeoPoint(geoPoint), new QuadtreePoint(spanLatitudeE6 / 1E6 / 2.0,
				spanLongitudeE6 / 1E6 / 2.0));
	}

	public static QuadtreeRegion getGlobalRegion() {
		// Center 0,0 with half-extents 90 and 180 spans every latitude and longitude;
		// isGlobalRegion tests for exactly these values.
		return new QuadtreeRegion(new QuadtreePoint(0.0, 0.0), new QuadtreePoint(90.0, 180.0));
	}

	public boolean containsPoint(QuadtreePoint point) {
		// Bounds are inclusive on all four sides, so a point lying on an edge counts as inside.
		return point.getLatitude() >= mCenter.getLatitude() - mHalfDimension.getLatitude()
				&& point.getLatitude() <= mCenter.getLatitude() + mHalfDimension.getLatitude()
				&& !(point.getLongitude() < mCenter.getLongitude() - mHalfDimension.getLongitude())
				&& !(point.getLongitude() > mCenter.getLongitude() + mHalfDimension.getLongitude());
	}

	public boolean containsRegion(QuadtreeRegion region) {
		// Because the box is axis-aligned, holding both opposite corners means holding the whole
		// region.
		return containsPoint(region.getNorthwestPoint()) && containsPoint(region.getSoutheastPoint());
	}

	public QuadtreePoint getCenter() {
		return mCenter;
	}

	public QuadtreeRegion getCopy() {
		// The constructor gets this region's own center and half-dimension, so the new region has
		// the same bounds while its corner caches start empty.
		return new QuadtreeRegion(mCenter, mHalfDimension);
	}

	public QuadtreePoint getHalfDimension() {
		return mHalfDimension;
	}

	public QuadtreePoint getNortheastPoint() {
		return new QuadtreePoint(mCenter.getLatitude() + mHalfDimension.getLatitude(), mCenter.getLongitude()
				+ mHalfDimension.getLongitude());
	}

	public QuadtreePoint getNorthwestPoint() {
		if (mNorthwestPoint == null) {
			mNorthwestPoint = new QuadtreePoint(mCenter.getLatitude() - mHalfDimension.getLatitude(),
					mCenter.getLongitude() + mHalfDimension.getLongitude());
		}
		return mNorthwestPoint;
	}

	public QuadtreeRegion getScaledCopy(double scale) {
		QuadtreePoint scaledHalfDimension = mHalfDimension.getScaledCopy(scale);
		// Only the half-extents are scaled, so the region grows or shrinks around the same center.
		return new QuadtreeRegion(mCenter, scaledHalfDimension);
	}

	public QuadtreePoint getSoutheastPoint() {
		if (mSoutheastPoint == null) {
			mSoutheastPoint = new QuadtreePoint(mCenter.getLatitude() + mHalfDimension.getLatitude(),
					mCenter.getLongitude() - mHalfDimension.getLongitude());
		}
		return mSoutheastPoint;
	}

	public QuadtreePoint getSouthwestPoint() {
		return new QuadtreePoint(mCenter.getLatitude() - mHalfDimension.getLatitude(), mCenter.getLongitude()
				- mHalfDimension.getLongitude());
	}

	public boolean intersectsRegion(QuadtreeRegion region) {
		// Strict comparisons on both axes mean the ranges must overlap by more than a shared edge,
		// so regions that only touch do not intersect.
		return getNorthwestPoint().getLatitude() < region.getSoutheastPoint().getLatitude()
				&& getSoutheastPoint().getLatitude() > region.getNorthwestPoint().getLatitude()
				&& getNorthwestPoint().getLongitude() > region.getSoutheastPoint().getLongitude()
				&& getSoutheastPoint().getLongitude() < region.getNorthwestPoint().getLongitude();
	}

	public boolean isEqual(QuadtreeRegion region) {
		return mCenter.isEqual(region.mCenter) && mHalfDimension.isEqual(region.mHalfDimension);
	}

	public boolean isGlobalRegion() {
		// Exact floating-point comparison, which matches regions built by getGlobalRegion.
		return mCenter.getLatitude() == 0 && mCenter.getLongitude() == 0 && mHalfDimension.getLatitude() == 90
				&& mHalfDimension.getLongitude() == 180;
	}

	@Override
	public String toString() {
		return mCenter.getLatitude() + " " + mCenter.getLongitude() + " " + mHalfDimension.getLatitude() + " "
				+ mHalfDimension.getLongitude();
	}
}
