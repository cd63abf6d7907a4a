/*
 * A point quadtree over latitude and longitude that stores map points, answers region queries and
 * groups results into on-screen clusters. Each node keeps up to four points of its own, then
 * splits into four child nodes that each cover a quarter of its region. Every node also keeps a
 * flat list of all points accepted in its subtree, plus their bounding box. Queries use this list
 * to return a whole subtree at once and descend only into nodes that overlap the query. Clustering
 * runs a sorted query, then greedily groups points by their pixel distance under a map Projection.
 */
package com.cyveren.lib.quad;

import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import com.baidu.mapapi.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * T orders points in sorted queries through QuadtreePoint.compareTo, which compares the items.
 */
public class Quadtree<T extends Comparable> {
	/**
	 * Bounding box of the points actually added to this subtree, which can be much smaller than
	 * mRegion; it stays null until the first successful add.
	 */
	private QuadtreePoint<T> mMinGeoPoint;
	private QuadtreePoint<T> mMaxGeoPoint;

	/**
	 * Every point accepted by this node or any descendant, in insertion order; the node's own
	 * points are included too.
	 */
	private ArrayList<QuadtreePoint<T>> mAllPointsInChildren;
	private int MAX_NODE_CAPACITY = 4;
	/**
	 * All four children are null until the node first overflows, and subdivide then creates them
	 * together.
	 */
	private Quadtree mNortheast;
	private Quadtree mNorthwest;
	private Quadtree mSoutheast;
	private Quadtree mSouthwest;
	private ArrayList<QuadtreePoint<T>> mPoints;
	private QuadtreeRegion mRegion;

	public Quadtree() {
		this(QuadtreeRegion.getGlobalRegion());
	}

	public Quadtree(QuadtreeRegion region) {
		this.mRegion = region.getCopy();
		mPoints = new ArrayList<QuadtreePoint<T>>();
		mAllPointsInChildren = new ArrayList<QuadtreePoint<T>>();
	}

	public static Quadtree getGlobalQuadtree() {
		return new Quadtree(QuadtreeRegion.getGlobalRegion());
	}

	/**
	 * Each child's center is offset by half of this node's half-dimension, and its half-dimension
	 * is halved. Example: center (0,0) with half (90,180) gives child centers at (±45, ±90) with
	 * half (45,90).
	 */
	private void subdivide() {
		QuadtreePoint<T> midpointNorthwest = new QuadtreePoint<>(mRegion.getCenter().getLatitude() + mRegion.getHalfDimension().getLatitude() / 2, mRegion.getCenter().getLongitude() + mRegion.getHalfDimension().getLongitude() / 2);
		QuadtreePoint<T> midpointNortheast = new QuadtreePoint<>(mRegion.getCenter().getLatitude() + mRegion.getHalfDimension().getLatitude() / 2, mRegion.getCenter().getLongitude() - mRegion.getHalfDimension().getLongitude() / 2);
		QuadtreePoint<T> midpointSouthwest = new QuadtreePoint<>(mRegion.getCenter().getLatitude() - mRegion.getHalfDimension().getLatitude() / 2, mRegion.getCenter().getLongitude() - mRegion.getHalfDimension().getLongitude() / 2);
		QuadtreePoint<T> midpointSoutheast = new QuadtreePoint<>(mRegion.getCenter().getLatitude() - mRegion.getHalfDimension().getLatitude() / 2, mRegion.getCenter().getLongitude() + mRegion.getHalfDimension().getLongitude() / 2);

		QuadtreePoint<T> dimensionScaledCopy = mRegion.getHalfDimension().getScaledCopy(0.5);

		mNorthwest = new Quadtree<T>(new QuadtreeRegion(midpointNorthwest, dimensionScaledCopy));
		mNortheast = new Quadtree<T>(new QuadtreeRegion(midpointNortheast, dimensionScaledCopy));
		mSouthwest = new Quadtree<T>(new QuadtreeRegion(midpointSouthwest, dimensionScaledCopy));
		mSoutheast = new Quadtree<T>(new QuadtreeRegion(midpointSoutheast, dimensionScaledCopy));
	}

	/**
	 * A point outside the region is rejected. Otherwise it fills the local list up to
	 * MAX_NODE_CAPACITY, then is offered to the children in a fixed order, and the first that
	 * accepts it keeps it. Duplicate points are stored again.
	 */
	public boolean add(QuadtreePoint<T> point) {
		boolean bSuccess = false;

		if (mRegion.containsPoint(point)) {
			if (mPoints.size() < MAX_NODE_CAPACITY) {
				bSuccess = true;
				mPoints.add(point);
			} else {
				if (mNorthwest == null) {
					subdivide();
				}
				if (mNorthwest.add(point))
					bSuccess = true;
				else if (mNortheast.add(point))
					bSuccess = true;
				else if (mSouthwest.add(point))
					bSuccess = true;
				else if (mSoutheast.add(point))
					bSuccess = true;
			}
			// On success, each node on the recursion path records the point in its subtree list,
			// since success returns up the chain. The bounding box starts from copies so that
			// later setLatitude calls never change the caller's point.
			if (bSuccess) {
				mAllPointsInChildren.add(point);

				if (mMinGeoPoint == null)
					mMinGeoPoint = point.getCopy();

				if (mMaxGeoPoint == null)
					mMaxGeoPoint = point.getCopy();

				mMinGeoPoint.setLatitude(Math.min(point.getLatitude(), mMinGeoPoint.getLatitude()));
				mMinGeoPoint.setLongitude(Math.min(point.getLongitude(), mMinGeoPoint.getLongitude()));

				mMaxGeoPoint.setLatitude(Math.max(point.getLatitude(), mMaxGeoPoint.getLatitude()));
				mMaxGeoPoint.setLongitude(Math.max(point.getLongitude(), mMaxGeoPoint.getLongitude()));
			}
		}

		return bSuccess;
	}

	public boolean containsPoint(QuadtreePoint point) {
		return mRegion.containsPoint(point);
	}

	public boolean containsRegion(QuadtreeRegion region) {
		return mRegion.containsRegion(region);
	}

	/**
	 * Returns the live list, so changes made by the caller change this tree.
	 */
	public ArrayList<QuadtreePoint<T>> getAllPointsInTree() {
		return mAllPointsInChildren;
	}

	/**
	 * Greedy clustering: the first remaining point seeds a cluster, and every other remaining
	 * point strictly closer than nPixelDistance pixels joins it. The rest become the next pool.
	 * Example: pixel x positions 0, 30, 70 with distance 50 give {0,30} then {70}. Distances are
	 * measured to the seed only, so points are not chained through neighbours.
	 */
	public ArrayList<QuadtreeCluster> getClustersUsingPixelDistance(QuadtreeRegion region, int nPixelDistance, Projection projection) {
		ArrayList<QuadtreeCluster> aClusters = new ArrayList<QuadtreeCluster>();

		// With sorting on, the seed of each cluster is the point whose item is least among those
		// left.
		ArrayList<QuadtreePoint> aPointsInRegion = this.query(region, true);
		Log.e("", "queryPoints Size : " + aPointsInRegion.size());

		if (!aPointsInRegion.isEmpty()) {
			ArrayList<QuadtreePoint> aPointsToCluster = aPointsInRegion;

			while (aPointsToCluster.size() > 0) {
				// Grab the "least" point in relation to all others in the list,
				// and perform a search for all the neighbouring points.
				QuadtreePoint pointToCluster = aPointsToCluster.remove(0);
				// The seed is projected once and reused, so the loop projects only the candidate
				// points.
				Point pixelPointToCluster = pointToCluster.toPixelPoint(projection);

				ArrayList<QuadtreePoint> clusteredPoints = new ArrayList<QuadtreePoint>();
				ArrayList<QuadtreePoint> unclusteredPoints = new ArrayList<QuadtreePoint>();

				for (int nIndexPoint = 0; nIndexPoint < aPointsToCluster.size(); ++nIndexPoint) {
					QuadtreePoint point = aPointsToCluster.get(nIndexPoint);
					if (pointToCluster.getDistanceInPixelsTo(point, projection, pixelPointToCluster) < nPixelDistance)
						clusteredPoints.add(point);
					else
						unclusteredPoints.add(point);
				}

				// Now add all the new points to our growing array.
				QuadtreeCluster growingCluster = new QuadtreeCluster();
				growingCluster.addPoint(pointToCluster);
				growingCluster.addPoints(clusteredPoints);
				aClusters.add(growingCluster);

				// Then repeat our search using the remainder of unclustered
				// points as our new search domain.
				aPointsToCluster = unclusteredPoints;
			}
		}

		return aClusters;
	}

	public QuadtreePoint<T> getMaxGeoPoint() {
		return mMaxGeoPoint;
	}

	public QuadtreePoint<T> getMinGeoPoint() {
		return mMinGeoPoint;
	}

	public int getNumPointsInTree() {
		return mAllPointsInChildren.size();
	}

	public QuadtreeRegion getRegion() {
		return mRegion;
	}

	public boolean intersectsRegion(QuadtreeRegion region) {
		return mRegion.intersectsRegion(region);
	}

	/**
	 * Builds a square around the center, starting with offsets of 0.0025 degrees and doubling them
	 * until the center-to-corner distance reaches nMeterDistance. The result is a square, not a
	 * circle, so points up to the corner distance away can be returned. A distance of zero or less
	 * stops at the first step.
	 */
	public ArrayList<QuadtreePoint> query(QuadtreePoint centerPoint, int nMeterDistance) {
		ArrayList<QuadtreePoint> aPoints = null;

		// Queries a square region around the point, doubling its half size
		// until its corner is at least the given distance away.

		double offsetLatitude = 0.0025;
		double offsetLongitude = 0.0025;

		float[] results = new float[1];

		while (true) {
			Location.distanceBetween(centerPoint.getLatitude(), centerPoint.getLongitude(), centerPoint.getLatitude() + offsetLatitude, centerPoint.getLongitude() + offsetLongitude, results);

			if (results[0] >= nMeterDistance) {
				break;
			} else {
				offsetLatitude *= 2.0;
				offsetLongitude *= 2.0;
			}
		}

		QuadtreeRegion offsetRegion = new QuadtreeRegion(centerPoint, new QuadtreePoint<T>(offsetLatitude, offsetLongitude));

		aPoints = this.query(offsetRegion);

		return aPoints;
	}

	public ArrayList<QuadtreePoint> query(QuadtreeRegion region) {
		return this.query(region, false);
	}

	/**
	 * When the region covers this whole node, the stored subtree points are returned as they are.
	 * When it only overlaps, local points in the region are copied and the children are queried
	 * without sorting. A node it does not reach adds nothing. Only this top-level result gets
	 * sorted.
	 */
	public ArrayList<QuadtreePoint> query(QuadtreeRegion region, boolean shouldSortFromMinToMax) {
		ArrayList<QuadtreePoint> containedPoints = new ArrayList<QuadtreePoint>();

		if (region.containsRegion(mRegion)) {
			containedPoints.addAll(mAllPointsInChildren);
		} else if (mRegion.intersectsRegion(region)) {
			for (QuadtreePoint<T> point : mPoints) {
				if (region.containsPoint(point))
					containedPoints.add(point.getCopy());
			}

			if (mNorthwest != null) {
				containedPoints.addAll(mNorthwest.query(region));
				containedPoints.addAll(mNortheast.query(region));
				containedPoints.addAll(mSouthwest.query(region));
				containedPoints.addAll(mSoutheast.query(region));
			}
		}
		if (shouldSortFromMinToMax)
			Collections.sort(containedPoints, new Comparator<QuadtreePoint>() {
				@Override
				public int compare(QuadtreePoint lhs, QuadtreePoint rhs) {
					return lhs.compareTo(rhs);
				}
			});
		return containedPoints;
	}
}
