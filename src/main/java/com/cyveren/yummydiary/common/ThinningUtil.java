/*
 * Simplifies a polyline with the Douglas-Peucker method and carries its own randomized quicksort
 * for the kept indices. douglasPeucker picks the last point that differs from the first and
 * recursively collects indices whose perpendicular distance from the current chord exceeds the
 * tolerance. It then sorts those indices and returns the points in their original order.
 * perpendicularDistance derives the height from the triangle's area divided by its base length.
 */
package com.cyveren.yummydiary.common;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class ThinningUtil {

	/**
	 * Lists of fewer than three points are returned as is, as is a list whose points all equal the
	 * first; otherwise a new list is returned.
	 */
	public static List<PointF> douglasPeucker(List<PointF> vertices, double tolerance) {
		int pointSize = vertices.size();
		if (vertices.isEmpty() || pointSize < 3) {
			return vertices;
		}
		int firstPoint = 0;
		int lastPoint = vertices.size() - 1;
		ArrayList<Integer> pointIndexsToKeep = new ArrayList<Integer>();

		pointIndexsToKeep.add(firstPoint);

		do {
			if (!vertices.get(firstPoint).equals(vertices.get(lastPoint))) {
				// Always have to add the last point
				pointIndexsToKeep.add(lastPoint);
				// The first and the last point can not be the same
				douglasPeuckerReduction(vertices, firstPoint, lastPoint, tolerance, pointIndexsToKeep);
				sort(pointIndexsToKeep, new Comparator<Integer>() {
					public int compare(Integer object1, Integer object2) {
						// Orders kept indices ascending so the output keeps the input's point
						// order.
						return object1 - object2;
					}
				});
				ArrayList<PointF> returnPoints = new ArrayList<PointF>();
				for (int theIterator = 0; theIterator < pointIndexsToKeep.size(); theIterator++) {
					int vIndex = pointIndexsToKeep.get(theIterator);
					returnPoints.add(vertices.get(vIndex));
				}
				return returnPoints;
			}
			// Trailing points equal to the first are dropped from the search, so a closed loop
			// A,B,C,A is reduced over A,B,C and its last A is not kept.
			lastPoint -= 1;
		} while (lastPoint > 0);
		return vertices;
	}

	private static <E> void swap(ArrayList<E> a, int i, int j) {
		E t = a.get(i);
		a.set(i, a.get(j));
		a.set(j, t);
	}

	public static final Random RND = new Random();

	private static <E> int partition(ArrayList<E> arr, int left, int right, Comparator<? super E> cmp) {
		// The random pivot from left..right inclusive is parked at right; elements not greater
		// than it gather at the front, then it moves to storeIndex, its final place.
		int ri = left + RND.nextInt(right - left + 1);
		E pivot = arr.get(ri);
		swap(arr, ri, right);
		int storeIndex = left;
		for (int i = left; i < right; i++) {
			if (cmp.compare(arr.get(i), pivot) <= 0) {
				swap(arr, storeIndex, i);
				storeIndex++;
			}
		}
		swap(arr, storeIndex, right);
		return storeIndex;
	}

	private static <E> void qsort(ArrayList<E> arr, int left, int right, Comparator<? super E> cmp) {
		if (right > left) {
			int ri = partition(arr, left, right, cmp);
			qsort(arr, left, ri - 1, cmp);
			qsort(arr, ri + 1, right, cmp);
		}
	}

	/**
	 * Sorts in place; an empty list gives right -1, so qsort does nothing.
	 */
	public static <E> void sort(ArrayList<E> list, Comparator<? super E> cmp) {
		qsort(list, 0, list.size() - 1, cmp);
	}

	private static void douglasPeuckerReduction(List<PointF> vertices, int firstPoint, int lastPoint, double tolerance,
			ArrayList<Integer> pointIndexsToKeep) {
		double maxDistance = 0;
		int indexFarthest = 0;

		// The end point is excluded, and the start point scores 0 in perpendicularDistance, so
		// only interior points can be chosen as farthest.
		for (int index = firstPoint; index < lastPoint; index++) {
			PointF firstVertex = vertices.get(firstPoint);
			PointF lastVertex = vertices.get(lastPoint);
			PointF indexVertex = vertices.get(index);
			double distance = perpendicularDistance(firstVertex, lastVertex, indexVertex);
			if (distance > maxDistance) {
				maxDistance = distance;
				indexFarthest = index;
			}
		}

		// Only a distance strictly above the tolerance splits the range, and both halves share the
		// farthest point as an endpoint.
		if (maxDistance > tolerance && indexFarthest != 0) {
			// Add the largest point that exceeds the tolerance
			pointIndexsToKeep.add(indexFarthest);
			douglasPeuckerReduction(vertices, firstPoint, indexFarthest, tolerance, pointIndexsToKeep);
			douglasPeuckerReduction(vertices, indexFarthest, lastPoint, tolerance, pointIndexsToKeep);
		}
	}

	private static double perpendicularDistance(PointF Point1, PointF Point2, PointF Point) {
		// Area = |(1/2)(x1y2 + x2y3 + x3y1 - x2y1 - x3y2 - x1y3)| *Area of
		// triangle
		// Base = sqrt((x1-x2)^2 + (y1-y2)^2) *Base of Triangle*
		// Area = .5*Base*H *Solve for height
		// Height = Area/.5/Base

		double area = Math.abs(.5 * (Point1.x * Point2.y + Point2.x * Point.y + Point.x * Point1.y - Point2.x * Point1.y
				- Point.x * Point2.y - Point1.x * Point.y));
		double bottom = Math.sqrt(Math.pow(Point1.x - Point2.x, 2) + Math.pow(Point1.y - Point2.y, 2));
		// Example: chord (0,0)-(4,0) and point (2,3) give area |.5 * 12| = 6, base 4, and height 6
		// / 4 * 2 = 3.
		double height = area / bottom * 2;

		// Returns 0 when the chord has zero length or the point equals an endpoint, so a zero base
		// never affects the result.
		return !Point1.equals(Point2) && !Point.equals(Point1) && !Point.equals(Point2) ? height : 0;
	}

}
