/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: a point. In the app x
 * is the longitude and y the latitude.
 */
package com.esri.core.geometry;

/**
 * A point with double coordinates. A point made with no coordinates is empty (both are NaN).
 */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(x, y, x, y);
	}
}
