/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: walks the segments of
 * a polygon or polyline.
 */
package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * Iterates path by path: {@code while (it.nextPath()) while (it.hasNextSegment())
 * it.nextSegment()}. A polyline path of n vertices has n - 1 segments; a polygon ring of n
 * vertices (n of 2 or more) has n, the last one closing the ring.
 */
public class SegmentIterator {
	private final MultiPath multiPath;
	private int pathIndex = -1;
	private int segmentIndex;

	SegmentIterator(MultiPath multiPath) {
		this.multiPath = multiPath;
	}

	/**
	 * Moves to the next path.
	 * 
	 * @return false when there are no more paths
	 */
	public boolean nextPath() {
		if (pathIndex + 1 >= multiPath.paths.size())
			return false;
		pathIndex++;
		segmentIndex = 0;
		return true;
	}

	/**
	 * @return the first vertex of the current path (a copy), or null for an empty path
	 */
	public Point2D getPathStart() {
		ArrayList<Point2D> path = multiPath.paths.get(pathIndex);
		return path.isEmpty() ? null : new Point2D(path.get(0).coordX, path.get(0).coordY);
	}

	public boolean hasNextSegment() {
		return pathIndex >= 0 && pathIndex < multiPath.paths.size()
				&& segmentIndex < segmentCount(multiPath.paths.get(pathIndex));
	}

	public Segment nextSegment() {
		if (!hasNextSegment())
			throw new java.util.NoSuchElementException();
		ArrayList<Point2D> path = multiPath.paths.get(pathIndex);
		Point2D start = path.get(segmentIndex);
		Point2D end = path.get((segmentIndex + 1) % path.size());
		segmentIndex++;
		return new Segment(start.coordX, start.coordY, end.coordX, end.coordY);
	}

	private int segmentCount(ArrayList<Point2D> path) {
		int n = path.size();
		if (n < 2)
			return 0;
		return multiPath.isClosed() ? n : n - 1;
	}
}
