// Stand-in for the mapping SDK's geometry library, which can't be had here: a set of points, as
// shapes of type multipoint carry them.
package com.esri.core.geometry;

import java.util.ArrayList;

public class MultiPoint extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<Point2D> points = new ArrayList<Point2D>();

	public void add(double x, double y) {
		points.add(new Point2D(x, y));
	}

	public Point getPoint(int index) {
		Point2D p = points.get(index);
		return new Point(p.coordX, p.coordY);
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		env.setFromPoints(points.toArray(new Point2D[0]), -1);
	}
}
