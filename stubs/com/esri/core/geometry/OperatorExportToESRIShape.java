// Stand-in for the mapping SDK's geometry library, which can't be had here: writes a geometry in
// the published shapefile record layout (the record contents, without the record header):
// little-endian, shape type 0 (null, for empty geometries), 1 (point), 8 (multipoint),
// 3 (polyline) or 5 (polygon, also for envelopes).
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class OperatorExportToESRIShape extends Operator {
	/**
	 * @param flags
	 *            ignored (callers pass 0)
	 * @return a buffer whose backing array is exactly the shape
	 */
	public ByteBuffer execute(int flags, Geometry geometry) {
		if (geometry.isEmpty())
			return allocate(4).putInt(0);
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			return allocate(20).putInt(1).putDouble(p.getX()).putDouble(p.getY());
		}
		if (geometry instanceof MultiPoint) {
			MultiPoint mp = (MultiPoint) geometry;
			ByteBuffer buf = allocate(40 + 16 * mp.points.size()).putInt(8);
			putBox(buf, geometry);
			buf.putInt(mp.points.size());
			for (Point2D p : mp.points)
				buf.putDouble(p.coordX).putDouble(p.coordY);
			return buf;
		}
		List<List<Point2D>> parts = new ArrayList<List<Point2D>>();
		int type;
		if (geometry instanceof Polyline) {
			type = 3;
			for (ArrayList<Point2D> path : ((Polyline) geometry).paths)
				parts.add(path);
		} else if (geometry instanceof Polygon || geometry instanceof Envelope) {
			type = 5;
			Polygon polygon = new Polygon();
			OperatorUnion.addRings(polygon, geometry, true);
			for (ArrayList<Point2D> ring : polygon.paths)
				if (!ring.isEmpty())
					parts.add(shapeRing(ring, polygon.paths));
		} else {
			throw new GeometryException("unsupported geometry " + geometry.getClass().getSimpleName());
		}
		int numPoints = 0;
		for (List<Point2D> part : parts)
			numPoints += part.size();
		ByteBuffer buf = allocate(44 + 4 * parts.size() + 16 * numPoints).putInt(type);
		putBox(buf, geometry);
		buf.putInt(parts.size()).putInt(numPoints);
		int start = 0;
		for (List<Point2D> part : parts) {
			buf.putInt(start);
			start += part.size();
		}
		for (List<Point2D> part : parts)
			for (Point2D p : part)
				buf.putDouble(p.coordX).putDouble(p.coordY);
		return buf;
	}

	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void putBox(ByteBuffer buf, Geometry geometry) {
		Envelope2D box = new Envelope2D();
		geometry.queryEnvelope2D(box);
		buf.putDouble(box.xmin).putDouble(box.ymin).putDouble(box.xmax).putDouble(box.ymax);
	}

	/**
	 * The ring as a shape holds it: closed by repeating its first vertex, clockwise if it is an
	 * outer ring (inside an even number of the other rings), counterclockwise if it is a hole.
	 * A reversed ring keeps its first vertex.
	 */
	private static List<Point2D> shapeRing(ArrayList<Point2D> ring, List<ArrayList<Point2D>> rings) {
		int depth = 0;
		for (ArrayList<Point2D> other : rings)
			if (other != ring && contains(other, ring.get(0)))
				depth++;
		boolean clockwise = signedArea(ring) < 0;
		boolean wantClockwise = depth % 2 == 0;
		List<Point2D> out = new ArrayList<Point2D>(ring.size() + 1);
		out.add(ring.get(0));
		for (int i = 1; i < ring.size(); i++)
			out.add(ring.get(clockwise == wantClockwise ? i : ring.size() - i));
		out.add(ring.get(0));
		return out;
	}

	/** Twice the area, positive for a counterclockwise ring (y up). */
	static double signedArea(List<Point2D> ring) {
		double sum = 0;
		for (int i = 0, n = ring.size(); i < n; i++) {
			Point2D a = ring.get(i), b = ring.get((i + 1) % n);
			sum += a.coordX * b.coordY - b.coordX * a.coordY;
		}
		return sum;
	}

	/** Even-odd ray test of a point against a ring. */
	private static boolean contains(List<Point2D> ring, Point2D p) {
		boolean inside = false;
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			Point2D a = ring.get(i), b = ring.get(j);
			if ((a.coordY > p.coordY) != (b.coordY > p.coordY)
					&& p.coordX < (b.coordX - a.coordX) * (p.coordY - a.coordY) / (b.coordY - a.coordY) + a.coordX)
				inside = !inside;
		}
		return inside;
	}
}
