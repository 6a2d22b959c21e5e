/*
 * Converts JTS-style Polygons to the Esri shape binary and back with ShapeConverter, and compares
 * vertex lists read through the segment iterator. The polygon helper builds closed rings from flat
 * x,y arrays. The rings helper lists each ring's start points, and area gives the shoelace sum,
 * whose sign shows winding. Together they check that a round trip keeps the vertices, that the
 * shape library sees the same shape either way, and that rings are rewound to the format's
 * orientation.
 */
package com.esri.android.geomshape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Segment;
import com.esri.core.geometry.SegmentIterator;
import com.esri.sde.sdk.sg.SgCoordRef;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Polygons through the shape binary and back, and the ring orientation the format asks for.
 */
public class ShapeTest {

	/**
	 * Each array holds x0,y0,x1,y1,…; it is split into pairs and added as a closed path, so the
	 * closing vertex is never written out.
	 */
	private static Polygon polygon(double[]... rings) {
		Polygon polygon = new Polygon();
		for (double[] ring : rings) {
			Point2D[] pts = new Point2D[ring.length / 2];
			for (int i = 0; i < pts.length; i++)
				pts[i] = new Point2D(ring[2 * i], ring[2 * i + 1]);
			polygon.addPath(pts, -1, true);
		}
		return polygon;
	}

	/** The rings as lists of "x y" vertices, read through the segment iterator. */
	private static List<List<String>> rings(Polygon polygon) {
		// Only segment start points are collected, so a closed square gives four entries without
		// the closing vertex repeated.
		List<List<String>> rings = new ArrayList<List<String>>();
		SegmentIterator it = polygon.querySegmentIterator();
		while (it.nextPath()) {
			List<String> ring = new ArrayList<String>();
			while (it.hasNextSegment()) {
				Segment s = it.nextSegment();
				ring.add(s.getStartX() + " " + s.getStartY());
			}
			rings.add(ring);
		}
		return rings;
	}

	/** Twice the signed area of each ring: below zero for clockwise. */
	private static double area(List<String> ring) {
		// For the ring (0,0),(0,10),(10,10),(10,0) the terms are 0, −100, −100 and 0, for a sum of
		// −200, which is negative and so clockwise.
		double sum = 0;
		for (int i = 0; i < ring.size(); i++) {
			// The modulo pairs the last vertex with the first, which closes the ring.
			String[] a = ring.get(i).split(" "), b = ring.get((i + 1) % ring.size()).split(" ");
			sum += Double.parseDouble(a[0]) * Double.parseDouble(b[1]) - Double.parseDouble(b[0]) * Double.parseDouble(a[1]);
		}
		return sum;
	}

	@Test
	public void polygonThroughShapeIsTheSamePolygon() throws Exception {
		// A clockwise outer ring with a counterclockwise hole, as the format has them.
		Polygon polygon = polygon(new double[] { 0, 0, 0, 10, 10, 10, 10, 0 },
				new double[] { 2, 2, 4, 2, 4, 4, 2, 4 });
		byte[] shape = ShapeConverter.toEsriShape(polygon);
		// type, box, part and point counts, 2 part offsets, 2 closed rings of 5 points
		assertEquals(44 + 2 * 4 + 10 * 16, shape.length);
		// The first byte is the polygon shape type.
		assertEquals(5, shape[0]);

		Polygon back = (Polygon) ShapeConverter.fromEsriShape(shape, Geometry.Type.Polygon);
		assertEquals(rings(polygon), rings(back));

		// The shape library reads the same shape from the binary as it builds from the polygon.
		SgCoordRef ref = new SgCoordRef();
		// The left side builds the shape library geometry straight from the polygon; the right
		// side goes through the binary form first; both use the same coordinate reference.
		assertEquals(ShapeConverter.buildSgShape(polygon, ref), ShapeConverter.toSgShapeViaBinary(polygon, ref));
	}

	@Test
	public void outerRingsAreWrittenClockwiseAndHolesCounterclockwise() {
		// Both rings the wrong way round: the outer one counterclockwise, the hole clockwise.
		Polygon polygon = polygon(new double[] { 0, 0, 10, 0, 10, 10, 0, 10 },
				new double[] { 2, 2, 2, 4, 4, 4, 4, 2 });
		List<List<String>> back = rings((Polygon) ShapeConverter.fromEsriShape(ShapeConverter.toEsriShape(polygon),
				Geometry.Type.Polygon));
		// The counterclockwise input (0,0),(10,0),(10,10),(0,10) has a sum of +200, so a negative
		// result shows the outer ring was reversed.
		assertTrue(area(back.get(0)) < 0);
		assertTrue(area(back.get(1)) > 0);
		// The reversed ring keeps its first vertex and then runs the other way, so (0,10) now
		// follows (0,0).
		assertEquals("0.0 0.0", back.get(0).get(0));
		assertEquals("0.0 10.0", back.get(0).get(1));
	}
}
