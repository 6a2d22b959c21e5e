// Stand-in for the mapping SDK's spatial filter, which can't be had here: written from its callers
// in ArcGISFeatureLayer, which filter the local feature cache with it.
package com.esri.core.internal.d;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Segment;
import com.esri.core.geometry.SegmentIterator;

/**
 * A geometry and a spatial relation ("esriSpatialRelIntersects"). The test is made against the
 * filter geometry's envelope.
 */
public class SpatialFilter {
	final Geometry geometry;
	final String relation;

	public SpatialFilter(Geometry geometry, String relation) {
		this.geometry = geometry;
		this.relation = relation;
	}

	/**
	 * @return the filter's envelope, or null for an empty geometry
	 */
	public Envelope2D envelope() {
		Envelope2D env = new Envelope2D();
		if (geometry != null && !geometry.isEmpty())
			geometry.queryEnvelope2D(env);
		return env.isEmpty() ? null : env;
	}

	/**
	 * @return true if the geometry intersects the filter's envelope: a point inside it, a path
	 *         with a segment crossing it, a polygon with a segment crossing it or containing its
	 *         center, an envelope overlapping it
	 */
	public boolean intersects(Geometry g) {
		Envelope2D f = envelope();
		if (g == null || f == null || g.isEmpty())
			return false;
		if (g instanceof Point) {
			Point p = (Point) g;
			return p.getX() >= f.xmin && p.getX() <= f.xmax && p.getY() >= f.ymin && p.getY() <= f.ymax;
		}
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			return e.getXMax() >= f.xmin && e.getXMin() <= f.xmax && e.getYMax() >= f.ymin
					&& e.getYMin() <= f.ymax;
		}
		if (!(g instanceof MultiPath))
			return false;
		double cx = (f.xmin + f.xmax) / 2, cy = (f.ymin + f.ymax) / 2;
		boolean inside = false;
		SegmentIterator it = ((MultiPath) g).querySegmentIterator();
		while (it.nextPath())
			while (it.hasNextSegment()) {
				Segment s = it.nextSegment();
				if (crosses(f, s.getStartX(), s.getStartY(), s.getEndX(), s.getEndY()))
					return true;
				// even-odd rule for the center of the envelope
				if ((s.getStartY() > cy) != (s.getEndY() > cy)
						&& cx < s.getStartX() + (cy - s.getStartY()) * (s.getEndX() - s.getStartX())
								/ (s.getEndY() - s.getStartY()))
					inside = !inside;
			}
		return g instanceof Polygon && inside;
	}

	/**
	 * Liang-Barsky clipping: true if some part of the segment lies in the rectangle.
	 */
	private static boolean crosses(Envelope2D r, double x0, double y0, double x1, double y1) {
		double t0 = 0, t1 = 1, dx = x1 - x0, dy = y1 - y0;
		double[] p = { -dx, dx, -dy, dy };
		double[] q = { x0 - r.xmin, r.xmax - x0, y0 - r.ymin, r.ymax - y0 };
		for (int k = 0; k < 4; k++) {
			if (p[k] == 0) {
				if (q[k] < 0)
					return false;
			} else {
				double t = q[k] / p[k];
				if (p[k] < 0)
					t0 = Math.max(t0, t);
				else
					t1 = Math.min(t1, t);
				if (t0 > t1)
					return false;
			}
		}
		return true;
	}
}
