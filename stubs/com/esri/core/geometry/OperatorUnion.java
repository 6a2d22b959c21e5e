// Stand-in for the mapping SDK's geometry library, which can't be had here: union of polygons and
// envelopes. Rings are gathered, not clipped: the result is right when the rings do not overlap,
// as with the separate horizon parts CoordinateSystemInfo unions.
package com.esri.core.geometry;

import java.util.ArrayList;

public class OperatorUnion extends Operator {
	/**
	 * @return a polygon holding copies of the rings of both geometries
	 */
	public Geometry execute(Geometry a, Geometry b, SpatialReference sr, Object progress) {
		Polygon result = new Polygon();
		addRings(result, a, true);
		addRings(result, b, true);
		return result;
	}

	/**
	 * Appends copies of the rings of a polygon or envelope (an envelope as one clockwise ring),
	 * reversed if forward is false. Empty geometries add nothing.
	 */
	static void addRings(Polygon target, Geometry g, boolean forward) {
		if (g.isEmpty())
			return;
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			Point2D[] ring = { new Point2D(e.getXMin(), e.getYMin()), new Point2D(e.getXMin(), e.getYMax()),
					new Point2D(e.getXMax(), e.getYMax()), new Point2D(e.getXMax(), e.getYMin()) };
			target.addPath(ring, -1, forward);
		} else if (g instanceof Polygon) {
			for (ArrayList<Point2D> path : ((Polygon) g).paths)
				target.addPath(path.toArray(new Point2D[0]), -1, forward);
		} else {
			// Points, multipoints and polylines throw here, unlike the library's union, which also
			// takes them.
			throw new GeometryException("not an area: " + g.getClass().getSimpleName());
		}
	}
}
