/*
 * Checks the geometry engine's envelope arithmetic, projection and proximity results against small
 * hand-worked cases. Each test builds its own geometries, so no state is shared and the tests can
 * run in any order. Envelopes are made from a centre and full extents or from four corners, then
 * changed through their setters. Projection is checked against known Web Mercator values and by a
 * round trip. Nearest-coordinate lookups are traced against a point, an open polyline, a polygon
 * and an envelope, with and without counting the interior.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.sde.sdk.pe.factory.PeFactory;

import org.junit.Test;

/**
 * The envelope math the map's extents rest on, the projection between WGS84 and Web Mercator, the
 * nearest-coordinate rule of the tap test, and what is known of a coordinate system.
 */
public class GeometryTest {
	/**
	 * Tolerance for results that plain double arithmetic gets exactly; the projection checks use
	 * looser ones, since trigonometry and logarithms round further.
	 */
	private static final double E = 1e-9;

	@Test
	public void envelopeAroundCentreHasFullWidthAndHeight() {
		// The extents are full sizes, not half sizes: a width of 0.1 puts each side 0.05 from the
		// centre (-122.4194 ± 0.05), and a height of 0.02 puts each side 0.01 away.
		Envelope env = new Envelope(new Point(-122.4194, 37.7749), 0.1, 0.02);
		assertEquals(-122.4694, env.getXMin(), E);
		assertEquals(-122.3694, env.getXMax(), E);
		assertEquals(37.7649, env.getYMin(), E);
		assertEquals(37.7849, env.getYMax(), E);
		assertEquals(-122.4194, env.getCenter().getX(), E);
		assertEquals(37.7749, env.getCenter().getY(), E);

		// LayerModel.resize keeps the upper left corner and moves the others.
		env.setXMax(env.getXMin() + 0.2);
		env.setYMin(env.getYMax() - 0.04);
		// The centre is recomputed from the corners: xmax becomes -122.2694, so x is (-122.4694 +
		// -122.2694) / 2 = -122.3694; ymin becomes 37.7449, so y is (37.7449 + 37.7849) / 2 =
		// 37.7649.
		assertEquals(-122.3694, env.getCenter().getX(), E);
		assertEquals(37.7649, env.getCenter().getY(), E);
	}

	@Test
	public void emptyEnvelopeFilledBySettersAndNormalized() {
		Envelope env = new Envelope();
		// The setters below take values as given, even when a minimum ends up above its maximum
		// (xmin 3, xmax 1).
		assertTrue(env.isEmpty());
		env.setXMax(1);
		env.setXMin(3);
		env.setYMax(2);
		// The envelope stays empty until all four bounds are set.
		assertTrue(env.isEmpty());
		env.setYMin(4);
		// An inverted envelope does not count as empty once all four bounds are set.
		assertFalse(env.isEmpty());
		// normalize swaps each inverted pair, so every minimum ends up at or below its maximum.
		env.normalize();
		assertEquals(1, env.getXMin(), E);
		assertEquals(3, env.getXMax(), E);
		assertEquals(2, env.getYMin(), E);
		assertEquals(4, env.getYMax(), E);
	}

	@Test
	public void intersectTestsOverlapWithoutChangingEither() {
		// The corners are given in the order xmin, ymin, xmax, ymax.
		Envelope working = new Envelope(0, 0, 10, 10);
		assertTrue(working.intersect(new Envelope(5, 5, 20, 20)));
		// Touching at the single corner (10,10) counts as intersecting.
		assertTrue(working.intersect(new Envelope(10, 10, 20, 20)));
		// A gap of 1 between x = 10 and x = 11 means no overlap. An empty envelope never
		// intersects anything.
		assertFalse(working.intersect(new Envelope(11, 0, 20, 10)));
		assertFalse(working.intersect(new Envelope()));
		// intersect only reports overlap and does not clip the receiver: clipping it to the first
		// overlap would have made xmin 5.
		assertEquals(10, working.getXMax(), E);
		assertEquals(0, working.getXMin(), E);
	}

	@Test
	public void projectsBetweenWgs84AndWebMercator() {
		SpatialReference wgs84 = SpatialReference.create(4326);
		SpatialReference mercator = SpatialReference.create(102100);
		// The corner of Web Mercator's square world.
		Point corner = (Point) GeometryEngine.project(new Point(180, 85.0511287798066), wgs84,
				mercator);
		// 20037508.342789244 is π × 6378137, half the equator on the Web Mercator sphere. At
		// latitude 85.0511287798066 the y extent equals the x extent, which is what makes the
		// world square.
		assertEquals(20037508.342789244, corner.getX(), 1e-6);
		assertEquals(20037508.342789244, corner.getY(), 1e-3);
		Point back = (Point) GeometryEngine.project(new Point(-13627665.27, 4547675.35),
				SpatialReference.create(3857), wgs84);
		// The projection from 3857 to WGS84 gives the same degrees as the envelope test's centre.
		// Projecting those degrees back through 102100 returns the original metres, so the two
		// codes project alike.
		Point there = (Point) GeometryEngine.project(back, wgs84, mercator);
		assertEquals(-13627665.27, there.getX(), 1e-6);
		assertEquals(4547675.35, there.getY(), 1e-6);
		assertEquals(-122.4194, back.getX(), 1e-6);
		assertEquals(37.7749, back.getY(), 1e-6);
		// Same kind of reference: coordinates are kept.
		Point same = (Point) GeometryEngine.project(new Point(1, 2), mercator,
				SpatialReference.create(3857));
		// Going from 102100 to 3857 leaves the point untouched, because no transformation is
		// applied between references of the same kind.
		assertEquals(1, same.getX(), E);
		assertEquals(2, same.getY(), E);
	}

	@Test
	public void nearestCoordinateOfPointLineAndArea() {
		// The input point (0,0) lies 5 from the geometry point (3,4), the 3-4-5 triangle. The
		// returned coordinate is the geometry's own point.
		Proximity2DResult r = GeometryEngine.getNearestCoordinate(new Point(3, 4), new Point(0, 0),
				true);
		assertEquals(5, r.getDistance(), E);
		assertEquals(3, r.getCoordinate().getX(), E);

		Polyline line = new Polyline();
		line.addPath(new Point2D[] { new Point2D(0, 0), new Point2D(10, 0), new Point2D(10, 10) },
				-1, true);
		// Dropping a perpendicular from (4,3) onto the first segment lands at (4,0), 3 away. The
		// second segment, at x = 10, is 6 away, so the first one wins.
		r = GeometryEngine.getNearestCoordinate(line, new Point(4, 3), true);
		assertEquals(3, r.getDistance(), E);
		assertEquals(4, r.getCoordinate().getX(), E);
		assertEquals(0, r.getCoordinate().getY(), E);
		// A polyline is not closed: no segment joins (10,10) back to (0,0), which would be nearer.
		r = GeometryEngine.getNearestCoordinate(line, new Point(2, 8), true);
		// From (2,8) both open segments are 8 away, at (2,0) and at (10,8). A closing diagonal
		// along y = x would be |2 − 8| / √2 ≈ 4.24 away.
		assertEquals(8, r.getDistance(), E);

		Polygon square = new Polygon();
		square.addPath(new Point2D[] { new Point2D(0, 0), new Point2D(0, 10), new Point2D(10, 10),
				new Point2D(10, 0) }, -1, true);
		// With the interior flag true, a point inside the polygon is at distance 0.
		assertEquals(0, GeometryEngine.getNearestCoordinate(square, new Point(2, 5), true)
				.getDistance(), E);
		// With the flag false, only the boundary counts, and the nearest edge, x = 0, is 2 away.
		assertEquals(2, GeometryEngine.getNearestCoordinate(square, new Point(2, 5), false)
				.getDistance(), E);
		// An envelope is treated as an area: inside gives 0, and (15,5) is 5 from the edge at x =
		// 10.
		assertEquals(0, GeometryEngine.getNearestCoordinate(new Envelope(0, 0, 10, 10),
				new Point(2, 5), true).getDistance(), E);
		assertEquals(5, GeometryEngine.getNearestCoordinate(new Envelope(0, 0, 10, 10),
				new Point(15, 5), true).getDistance(), E);

		// An empty geometry gives an empty result rather than an exception.
		assertTrue(GeometryEngine.getNearestCoordinate(new Polygon(), new Point(0, 0), true)
				.isEmpty());
	}

	@Test
	public void primeMeridianOfAGeographicSystem() {
		// The geographic WGS84 system is measured from the Greenwich meridian, so its prime
		// meridian is 0 degrees.
		assertEquals(0, new CoordinateSystemInfo(PeFactory.fromCode(1, 4326)).getPrimeMeridian(), E);
	}
}
