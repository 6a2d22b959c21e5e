/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: projection of points
 * between WGS84 degrees and Web Mercator metres, and the nearest-coordinate search of the map's
 * tap test.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static geometry operations.
 */
public class GeometryEngine {
	/** Radius of the sphere of Web Mercator, in metres. */
	private static final double RADIUS = 6378137.0;
	/** Latitude where Web Mercator's square world ends; points beyond it are clamped to it. */
	private static final double MAX_LATITUDE = 85.0511287798066;

	/**
	 * Projects a point from one spatial reference to another. Supported are WGS84 (4326, degrees)
	 * and Web Mercator (102100, 3857, 102113, metres) in either direction; between references of
	 * the same kind the coordinates are kept. Only points can be projected.
	 * 
	 * @return a new point
	 * @throws IllegalArgumentException
	 *             for another kind of geometry or another spatial reference
	 */
	public static Geometry project(Geometry geometry, SpatialReference from,
			SpatialReference to) {
		if (!(geometry instanceof Point))
			throw new IllegalArgumentException("only points can be projected");
		Point pt = (Point) geometry;
		boolean fromMercator = isMercator(from.getID());
		boolean toMercator = isMercator(to.getID());
		if (fromMercator == toMercator || pt.isEmpty())
			return new Point(pt.getX(), pt.getY());
		if (toMercator) {
			double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, pt.getY()));
			return new Point(RADIUS * Math.toRadians(pt.getX()), RADIUS
					* Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
		}
		return new Point(Math.toDegrees(pt.getX() / RADIUS), Math.toDegrees(2
				* Math.atan(Math.exp(pt.getY() / RADIUS)) - Math.PI / 2));
	}

	private static boolean isMercator(int wkid) {
		switch (wkid) {
		case 4326:
			return false;
		case 102100:
		case 3857:
		case 102113:
			return true;
		default:
			throw new IllegalArgumentException("unsupported spatial reference " + wkid);
		}
	}

	/**
	 * Finds the coordinate of the geometry nearest to the point: the point itself for a point
	 * geometry, else the nearest place on the outline of an envelope or on the paths of a polygon
	 * or polyline.
	 * 
	 * @param testPolygonInterior
	 *            if true, a point inside a polygon or an envelope is its own nearest coordinate,
	 *            at distance 0
	 * @return the result, empty if the geometry or the point is empty
	 */
	public static Proximity2DResult getNearestCoordinate(Geometry geometry, Point point,
			boolean testPolygonInterior) {
		if (geometry.isEmpty() || point.isEmpty())
			return new Proximity2DResult();
		double px = point.getX(), py = point.getY();
		if (geometry instanceof Point) {
			Point g = (Point) geometry;
			return new Proximity2DResult(new Point(g.getX(), g.getY()), Math.hypot(g.getX() - px,
					g.getY() - py));
		}
		ArrayList<ArrayList<Point2D>> paths;
		boolean closed;
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			paths = new ArrayList<ArrayList<Point2D>>();
			paths.add(new ArrayList<Point2D>(Arrays.asList(new Point2D(e.getXMin(), e.getYMin()),
					new Point2D(e.getXMin(), e.getYMax()), new Point2D(e.getXMax(), e.getYMax()),
					new Point2D(e.getXMax(), e.getYMin()))));
			closed = true;
		} else {
			paths = ((MultiPath) geometry).paths;
			closed = ((MultiPath) geometry).isClosed();
		}
		if (closed && testPolygonInterior && isInside(paths, px, py))
			return new Proximity2DResult(new Point(px, py), 0);

		double bestX = Double.NaN, bestY = Double.NaN, best = Double.POSITIVE_INFINITY;
		for (ArrayList<Point2D> path : paths) {
			int n = path.size();
			int segments = n == 1 || closed ? n : n - 1;
			for (int i = 0; i < segments; i++) {
				Point2D a = path.get(i), b = path.get((i + 1) % n);
				double dx = b.coordX - a.coordX, dy = b.coordY - a.coordY;
				double len2 = dx * dx + dy * dy;
				double t = len2 == 0 ? 0 : ((px - a.coordX) * dx + (py - a.coordY) * dy) / len2;
				t = Math.max(0, Math.min(1, t));
				double x = a.coordX + t * dx, y = a.coordY + t * dy;
				double d = Math.hypot(x - px, y - py);
				if (d < best) {
					best = d;
					bestX = x;
					bestY = y;
				}
			}
		}
		return new Proximity2DResult(new Point(bestX, bestY), best);
	}

	/** Even-odd test: inside when a ray from the point crosses the rings an odd number of times. */
	private static boolean isInside(ArrayList<ArrayList<Point2D>> rings, double px, double py) {
		boolean inside = false;
		for (ArrayList<Point2D> ring : rings) {
			int n = ring.size();
			for (int i = 0; i < n; i++) {
				Point2D a = ring.get(i), b = ring.get((i + 1) % n);
				if ((a.coordY > py) != (b.coordY > py)
						&& px < (b.coordX - a.coordX) * (py - a.coordY) / (b.coordY - a.coordY)
								+ a.coordX)
					inside = !inside;
			}
		}
		return inside;
	}
}
