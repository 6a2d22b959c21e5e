// Stand-in for the mapping SDK's geometry library, which can't be had here: reads a geometry from
// the published shapefile record layout (the record contents, without the record header):
// little-endian, shape type 0 (null), 1 (point), 8 (multipoint), 3 (polyline) or 5 (polygon).
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OperatorImportFromESRIShape extends Operator {
	/**
	 * @param flags
	 *            ignored (callers pass 0)
	 * @param type
	 *            the geometry type wanted; the shape must be of that type or null
	 * @param shape
	 *            the shape, read from its position on
	 * @return the geometry; empty for a null shape. Polygon rings keep the shape's order and
	 *         orientation, without the repeated closing vertex.
	 */
	public Geometry execute(int flags, Geometry.Type type, ByteBuffer shape) {
		ByteBuffer buf = shape.slice().order(ByteOrder.LITTLE_ENDIAN);
		int shapeType = buf.getInt();
		int expected = type == Geometry.Type.Point ? 1 : type == Geometry.Type.MultiPoint ? 8
				: type == Geometry.Type.Polyline ? 3 : 5;
		// Shape types with z or m values, such as 15 for a polygon with z, throw here, unlike the
		// library's importer, which reads them.
		if (shapeType != 0 && shapeType != expected)
			throw new GeometryException("shape type " + shapeType + " is not a " + type);
		switch (type) {
		case Point:
			return shapeType == 0 ? new Point() : new Point(buf.getDouble(), buf.getDouble());
		case MultiPoint: {
			MultiPoint mp = new MultiPoint();
			if (shapeType != 0) {
				buf.position(buf.position() + 32);
				int n = buf.getInt();
				for (int i = 0; i < n; i++)
					mp.add(buf.getDouble(), buf.getDouble());
			}
			return mp;
		}
		default: {
			MultiPath mp = type == Geometry.Type.Polyline ? new Polyline() : new Polygon();
			if (shapeType == 0)
				return mp;
			buf.position(buf.position() + 32);
			int numParts = buf.getInt();
			int numPoints = buf.getInt();
			int[] starts = new int[numParts + 1];
			for (int i = 0; i < numParts; i++)
				starts[i] = buf.getInt();
			starts[numParts] = numPoints;
			for (int i = 0; i < numParts; i++) {
				Point2D[] pts = new Point2D[starts[i + 1] - starts[i]];
				for (int k = 0; k < pts.length; k++)
					pts[k] = new Point2D(buf.getDouble(), buf.getDouble());
				int n = pts.length;
				if (mp instanceof Polygon && n > 1 && pts[0].coordX == pts[n - 1].coordX
						&& pts[0].coordY == pts[n - 1].coordY)
					n--;
				mp.addPath(pts, n, true);
			}
			return mp;
		}
		}
	}
}
