// Stand-in for the mapping SDK's geometry library, which can't be had here: difference of
// polygons and envelopes. The subtracted rings become holes, not clipped: the result is right
// when they lie inside the first geometry and do not overlap, as with the horizon parts
// CoordinateSystemInfo cuts out of its box.
package com.esri.core.geometry;

public class OperatorDifference extends Operator {
	/**
	 * @return a polygon of the rings of a followed by the rings of b reversed
	 */
	public Geometry execute(Geometry a, Geometry b, SpatialReference sr, Object progress) {
		Polygon result = new Polygon();
		// Points, multipoints and polylines throw a GeometryException here, unlike the library's
		// difference, which also takes them.
		OperatorUnion.addRings(result, a, true);
		if (!result.isEmpty())
			OperatorUnion.addRings(result, b, false);
		return result;
	}
}
