/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: the common parent of
 * polygons and polylines, a list of paths of vertices.
 */
package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * Paths of vertices. A polygon's paths are rings: each is closed from its last vertex back to its
 * first, and the first vertex is not repeated at the end.
 */
public abstract class MultiPath extends Geometry {
	private static final long serialVersionUID = 1L;

	/** The paths in order; each holds its vertices in order. */
	final ArrayList<ArrayList<Point2D>> paths = new ArrayList<ArrayList<Point2D>>();

	/**
	 * @return true if each path is closed back to its first vertex
	 */
	abstract boolean isClosed();

	/**
	 * Adds a path of the first count points (all of them if count is negative), in the given
	 * order if forward is true, otherwise reversed. The points are copied.
	 */
	public void addPath(Point2D[] points, int count, boolean forward) {
		int n = count < 0 ? points.length : count;
		ArrayList<Point2D> path = new ArrayList<Point2D>(n);
		for (int i = 0; i < n; i++) {
			Point2D p = points[forward ? i : n - 1 - i];
			path.add(new Point2D(p.coordX, p.coordY));
		}
		paths.add(path);
	}

	public int getPathCount() {
		return paths.size();
	}

	/**
	 * Removes all paths.
	 */
	public void setEmpty() {
		paths.clear();
	}

	/**
	 * Moves the vertex at the given index, counting the vertices of all paths in order.
	 */
	public void setXY(int index, double x, double y) {
		for (ArrayList<Point2D> path : paths) {
			if (index < path.size()) {
				path.get(index).setCoords(x, y);
				return;
			}
			index -= path.size();
		}
		throw new IndexOutOfBoundsException("vertex " + index);
	}

	/**
	 * @return an iterator over the paths and their segments
	 */
	public SegmentIterator querySegmentIterator() {
		return new SegmentIterator(this);
	}

	@Override
	public boolean isEmpty() {
		for (ArrayList<Point2D> path : paths)
			if (!path.isEmpty())
				return false;
		return true;
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		env.setEmpty();
		if (isEmpty())
			return;
		double xmin = Double.POSITIVE_INFINITY, ymin = Double.POSITIVE_INFINITY;
		double xmax = Double.NEGATIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
		for (ArrayList<Point2D> path : paths)
			for (Point2D p : path) {
				xmin = Math.min(xmin, p.coordX);
				ymin = Math.min(ymin, p.coordY);
				xmax = Math.max(xmax, p.coordX);
				ymax = Math.max(ymax, p.coordY);
			}
		env.setCoords(xmin, ymin, xmax, ymax);
	}

	/**
	 * Adds the rectangle as a path of its four corners, clockwise (y up) from the lower left, or
	 * in the reverse order if reverse is true.
	 */
	public void addEnvelope(Envelope2D env, boolean reverse) {
		Point2D[] corners = { new Point2D(env.xmin, env.ymin), new Point2D(env.xmin, env.ymax),
				new Point2D(env.xmax, env.ymax), new Point2D(env.xmax, env.ymin) };
		addPath(corners, 4, !reverse);
	}
}
