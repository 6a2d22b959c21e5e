/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: projection of points
 * between WGS84 degrees and Web Mercator metres, and the nearest-coordinate search of the map's
 * tap test.
 */
package com.esri.core.geometry;

import com.esri.sde.sdk.pe.engine.PeCSTransformations;
import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeProjcs;
import com.esri.sde.sdk.pe.factory.PeFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static geometry operations.
 */
public class GeometryEngine {
	/**
	 * Projects a point from one spatial reference to another. Supported are WGS84 (4326, degrees)
	 * and Web Mercator (102100, 3857, 102113, metres) in either direction; between references of
	 * the same kind the coordinates are kept. Only points can be projected. The systems and the
	 * forward projection are the projection engine's; latitudes beyond its limit are clamped to it.
	 * 
	 * @return a new point
	 * @throws IllegalArgumentException
	 *             for another kind of geometry or another spatial reference
	 */
	public static Geometry project(Geometry geometry, SpatialReference from,
			SpatialReference to) {
		// The mapping SDK's project handles every geometry kind and many more spatial references.
		// In this stub only points between WGS84 and Web Mercator are projected, and everything
		// else throws.
		if (!(geometry instanceof Point))
			throw new IllegalArgumentException("only points can be projected");
		Point pt = (Point) geometry;
		PeCoordsys fromCs = coordsys(from), toCs = coordsys(to);
		if (fromCs.getType() == toCs.getType() || pt.isEmpty())
			return new Point(pt.getX(), pt.getY());
		if (toCs instanceof PeProjcs) {
			double[] xy = { pt.getX(),
					Math.max(-PeProjcs.MAX_LATITUDE, Math.min(PeProjcs.MAX_LATITUDE, pt.getY())) };
			PeCSTransformations.geogToProj((PeProjcs) toCs, 1, xy);
			return new Point(xy[0], xy[1]);
		}
		double r = ((PeProjcs) fromCs).getGeogcs().getDatum().getSpheroid().getAxis();
		return new Point(Math.toDegrees(pt.getX() / r), Math.toDegrees(2
				* Math.atan(Math.exp(pt.getY() / r)) - Math.PI / 2));
	}

	private static PeCoordsys coordsys(SpatialReference sr) {
		PeCoordsys cs = PeFactory.fromCode(3, sr.getID());
		if (cs == null)
			throw new IllegalArgumentException("unsupported spatial reference " + sr.getID());
		return cs;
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
