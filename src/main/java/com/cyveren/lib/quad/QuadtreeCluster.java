/*
 * A group of map points that tracks their geographic bounding box and a representative point, and
 * orders groups by how many points they hold. Quadtree builds each cluster by adding the seed
 * first and then its neighbours. The first point added becomes the center and starts the bounds,
 * and each later point widens the bounds and marks the list unsorted. getItems unwraps the payload
 * of each point in list order.
 */
package com.cyveren.lib.quad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class QuadtreeCluster implements Comparable<QuadtreeCluster> {
	/**
	 * Only stored and returned here; no method in this class sets it from the points.
	 */
	private boolean mIsClusteredAroundLocationName;
	private String mCachedLocationName = null;
	/**
	 * Cleared whenever a second or later point is added, so sort() re-sorts only when needed.
	 */
	private boolean mIsSorted;
	private QuadtreePoint mMinGeoPoint;
	private QuadtreePoint mMaxGeoPoint;
	/**
	 * A copy of the first point added, and getCenter returns it; for Quadtree clusters this is the
	 * seed point, not a mean position.
	 */
	private QuadtreePoint mMaxValuePoint;
	private ArrayList<QuadtreePoint> mPoints = new ArrayList<QuadtreePoint>();

	public void addPoint(QuadtreePoint point) {
		mPoints.add(point);

		// The first point initialises all three tracked points from copies; later points only
		// widen the bounds.
		if (mMinGeoPoint == null) {
			mMinGeoPoint = point.getCopy();
			if (mMaxGeoPoint == null)
				mMaxGeoPoint = point.getCopy();
			if (mMaxValuePoint == null)
				mMaxValuePoint = point.getCopy();
		} else {
			mIsSorted = false;

			mMinGeoPoint.setLatitude(Math.min(point.getLatitude(), mMinGeoPoint.getLatitude()));
			mMinGeoPoint.setLongitude(Math.min(point.getLongitude(), mMinGeoPoint.getLongitude()));

			mMaxGeoPoint.setLatitude(Math.max(point.getLatitude(), mMaxGeoPoint.getLatitude()));
			mMaxGeoPoint.setLongitude(Math.max(point.getLongitude(), mMaxGeoPoint.getLongitude()));
		}
	}

	public void addPoints(List<QuadtreePoint> points) {
		Iterator<QuadtreePoint> iterator = points.iterator();

		while (iterator.hasNext()) {
			QuadtreePoint point = iterator.next();
			this.addPoint(point);
		}
	}

	@Override
	public int compareTo(QuadtreeCluster another) {
		// Only point counts are compared, so two clusters of equal size compare as 0 wherever they
		// lie.
		if (mPoints.size() == another.mPoints.size())
			return 0;
		else if (mPoints.size() < another.mPoints.size())
			return -1;
		else
			return 1;
	}

	public QuadtreePoint getCenter() {
		return mMaxValuePoint;
	}

	/**
	 * Items are listed in point order; a point created without an item contributes null.
	 */
	public ArrayList getItems() {
		Iterator<QuadtreePoint> iPoint = mPoints.iterator();
		ArrayList aItems = new ArrayList();
		while (iPoint.hasNext()) {
			QuadtreePoint pt = iPoint.next();
			aItems.add(pt.getItem());
		}

		return aItems;
	}

	public QuadtreePoint getMaxGeoPoint() {
		return mMaxGeoPoint;
	}

	public QuadtreePoint getMaxValuePoint() {
		return mMaxValuePoint;
	}

	public QuadtreePoint getMinGeoPoint() {
		return mMinGeoPoint;
	}

	/**
	 * Both getters return the same live list.
	 */
	public ArrayList<QuadtreePoint> getPoints() {
		return mPoints;
	}

	public ArrayList<QuadtreePoint> getPointsOfType() {
		return mPoints;
	}

	public boolean isClusteredAroundLocationName() {
		return mIsClusteredAroundLocationName;
	}

	/**
	 * The location-name flag is left unchanged.
	 */
	public void reset() {
		mPoints.clear();

		mMaxValuePoint = null;
		mMaxGeoPoint = null;
		mMinGeoPoint = null;

		mIsSorted = false;
	}

	public void setIsClusteredAroundLocationName(boolean bClusteredAroundLocationName) {
		mIsClusteredAroundLocationName = bClusteredAroundLocationName;
	}

	public void sort() {
		if (!mIsSorted) {
			Collections.sort(mPoints, new Comparator<QuadtreePoint>() {
				@Override
				public int compare(QuadtreePoint lhs, QuadtreePoint rhs) {
					return lhs.compareTo(rhs);
				}
			});
			mIsSorted = true;
		}
	}
}
