/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: an axis-aligned
 * rectangle, the map's extents.
 */
package com.esri.core.geometry;

/**
 * A rectangle given by its minimum and maximum x and y. It is empty while any bound is NaN, as
 * after Envelope(). The setters and the four-bound constructor store bounds as given; normalize()
 * orders them.
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/**
	 * @param center
	 *            the centre; null gives an empty envelope
	 * @param width
	 *            the full width
	 * @param height
	 *            the full height
	 */
	public Envelope(Point center, double width, double height) {
		if (center != null)
			centerAt(center, width, height);
	}

	public Envelope(Envelope2D env) {
		this(env.xmin, env.ymin, env.xmax, env.ymax);
	}

	/**
	 * Moves the envelope so that its centre is at the point, keeping its size.
	 */
	public void centerAt(Point center) {
		centerAt(center, getWidth(), getHeight());
	}

	/**
	 * Sets the envelope to the given full width and height around the point.
	 */
	public void centerAt(Point center, double width, double height) {
		xmin = center.getX() - width / 2;
		xmax = center.getX() + width / 2;
		ymin = center.getY() - height / 2;
		ymax = center.getY() + height / 2;
	}

	/**
	 * @return a new point at the centre
	 */
	public Point getCenter() {
		return new Point((xmin + xmax) / 2, (ymin + ymax) / 2);
	}

	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMin(double xmin) {
		this.xmin = xmin;
	}

	public void setYMin(double ymin) {
		this.ymin = ymin;
	}

	public void setXMax(double xmax) {
		this.xmax = xmax;
	}

	public void setYMax(double ymax) {
		this.ymax = ymax;
	}

	/**
	 * Tests whether the two envelopes share any point (touching edges count). Neither envelope is
	 * changed. An empty envelope intersects nothing.
	 */
	public boolean intersect(Envelope other) {
		// Unlike this stub, the geometry library's intersect also clips this envelope to the
		// overlap, leaving it empty when there is none, and returns whether that result is
		// non-empty.
		if (isEmpty() || other.isEmpty())
			return false;
		return xmin <= other.xmax && other.xmin <= xmax && ymin <= other.ymax
				&& other.ymin <= ymax;
	}

	/**
	 * Orders the bounds so that min is not greater than max on each axis.
	 */
	public void normalize() {
		if (xmin > xmax) {
			double t = xmin;
			xmin = xmax;
			xmax = t;
		}
		if (ymin > ymax) {
			double t = ymin;
			ymin = ymax;
			ymax = t;
		}
	}

	/**
	 * Moves the envelope by dx and dy.
	 */
	public void offset(double dx, double dy) {
		xmin += dx;
		xmax += dx;
		ymin += dy;
		ymax += dy;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax)
				|| Double.isNaN(ymax);
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(xmin, ymin, xmax, ymax);
	}
}
