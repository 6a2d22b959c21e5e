// Stand-in for the mapping SDK's geometry library, which can't be had here: an axis-aligned
// rectangle of plain doubles. An empty rectangle has NaN bounds.
package com.esri.core.geometry;

public class Envelope2D {
	public double xmin;
	public double ymin;
	public double xmax;
	public double ymax;

	public Envelope2D() {
		setEmpty();
	}

	public static Envelope2D construct(double xmin, double ymin, double xmax, double ymax) {
		Envelope2D env = new Envelope2D();
		env.setCoords(xmin, ymin, xmax, ymax);
		return env;
	}

	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	public void setEmpty() {
		xmin = ymin = xmax = ymax = Double.NaN;
	}

	public boolean isEmpty() {
		return Double.isNaN(xmin);
	}

	public double getWidth() {
		return isEmpty() ? 0 : xmax - xmin;
	}

	/**
	 * Sets this to the bounds of the first count points; a negative count takes them all.
	 */
	public void setFromPoints(Point2D[] points, int count) {
		setEmpty();
		int n = count < 0 ? points.length : count;
		for (int i = 0; i < n; i++)
			merge(points[i].coordX, points[i].coordY);
	}

	/** Grows this to take in the other rectangle; an empty one changes nothing. */
	public void merge(Envelope2D other) {
		if (other.isEmpty())
			return;
		merge(other.xmin, other.ymin);
		merge(other.xmax, other.ymax);
	}

	/** Grows this to take in the point. */
	public void merge(double x, double y) {
		if (isEmpty()) {
			setCoords(x, y, x, y);
			return;
		}
		xmin = Math.min(xmin, x);
		ymin = Math.min(ymin, y);
		xmax = Math.max(xmax, x);
		ymax = Math.max(ymax, y);
	}
}
