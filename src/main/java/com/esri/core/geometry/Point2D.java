package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Represents a pair of x-y coordinates.
 * 
 * <p>
 * <b>All points assume Cartesian coordinate space.</b>
 * </p>
 */
public class Point2D implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Fields are public and mutable. add, subtract, scale and negate return new points; setCoords,
	 * normalize and scaleBy change this one.
	 */
	public double coordX;
	public double coordY;

	/**
	 * Creates a point with both coordinates zero.
	 * 
	 */
	public Point2D() {
	}

	/**
	 * Creates Point2D with given coordinates.
	 * 
	 */
	public Point2D(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}

	/**
	 * Sets x and y coordinates to given values.
	 * 
	 * @param x
	 *            The x coordinate.
	 * @param y
	 *            The y coordinate.
	 */
	public void setCoords(double x, double y) {
		coordX = x;
		coordY = y;
	}

	/**
	 * Creates a Point2D from given coordinates.
	 * 
	 */
	public static Point2D create(double x, double y) {
		return new Point2D(x, y);
	}

	/**
	 * Makes the vector of unit length (normal vector). This is only valid for a
	 * vector that starts at origin.
	 * 
	 */
	public void normalize() {
		// A zero-length vector stays (0, 0) instead of becoming NaN through division by zero.
		double d = this.length();
		if (d != 0.0) {
			this.coordX /= d;
			this.coordY /= d;
		}
	}

	/**
	 * Returns the length of the vector if the vector starts at origin
	 * (magnitude of vector).
	 * 
	 * @return The length of the vector.
	 * 
	 */
	public double length() {
		return Math.sqrt(coordX * coordX + coordY * coordY);
	}

	/**
	 * Subtracts the given Point2D from this Point2D and returns result.
	 * 
	 * @param ptSrc
	 *            The Point2D to subtract.
	 * @return The result of the subtraction.
	 * 
	 */
	public Point2D subtract(Point2D ptSrc) {
		return new Point2D(coordX - ptSrc.coordX, coordY - ptSrc.coordY);
	}

	/**
	 * Adds the given Point2D and returns result.
	 * 
	 * @param ptSrc
	 *            The Point2D to add.
	 * @return The result of the addition.
	 * 
	 */
	public Point2D add(Point2D ptSrc) {
		return new Point2D(coordX + ptSrc.coordX, coordY + ptSrc.coordY);
	}

	/**
	 * Multiply the vector by the value. This scales the vector by the
	 * multiplication value When 0 < scale < 1 the vector is shrinked When
	 * scale > 1 the vector is expanded When scale < 0 the vector is flipped and
	 * scaled.
	 * 
	 * @return A new point representing the scaled vector.
	 */
	public Point2D scale(double dScale) {
		return new Point2D(coordX * dScale, coordY * dScale);
	}

	/**
	 * Returns the sum of the squares of the x and y coordinates. This value is
	 * equivalent to the squared length of the vector starting from the origin
	 * (0,0) to the end of the vector.
	 * 
	 */
	public double lengthSquared() {
		return coordX * coordX + coordY * coordY;
	}

	/**
	 * Returns a negated Point2D.
	 * 
	 * @return A Point2D with negated coordinates.
	 */
	public Point2D negate() {
		return create(-coordX, -coordY);
	}

	/**
	 * Returns the dot product between the current vectors and the passed in
	 * vector. The dot product considers the current coordinates of this Point2D
	 * and the passed in Point2D as vectors that start at the origin (0,0). It
	 * is the result of the multiplication of the MagThis times the MagPoint
	 * times cos(a) where a is the smallest angle between the current vector and
	 * the passed in vector.
	 * 
	 */
	public double dot(Point2D pt) {
		return coordX * pt.coordX + coordY * pt.coordY;
	}

	/**
	 * Returns the squared distance between two Point2D.
	 * 
	 */
	public static double distanceSquared(Point2D pt1, Point2D pt2) {
		// For (0, 0) and (3, 4), this gives 25. Comparing squared distances avoids the square
		// root.
		double x = pt1.coordX - pt2.coordX;
		double y = pt1.coordY - pt2.coordY;
		return x * x + y * y;
	}

	/**
	 * Returns the distance between two Point2Ds.
	 * 
	 */
	public static double distance(Point2D pt1, Point2D pt2) {
		return Math.sqrt(distanceSquared(pt1, pt2));
	}

	public String toString() {
		return "(" + coordX + " , " + coordY + ")";
	}

	void setNaN() {
		// NaN coordinates make isEmpty return true.
		coordX = NumberUtil.NaN();
		coordY = NumberUtil.NaN();
	}

	/**
	 * Returns true if the x coordinate is NaN.
	 */
	boolean isEmpty() {
		// Only x is tested; setNaN and the NaN markers elsewhere set x to NaN.
		return NumberUtil.isNaN(coordX);
	}

	/**
	 * Returns the norm for the given exponent; 0 gives the maximum norm.
	 */
	double norm(int exp) {
		double res;

		// Negative exponents and empty points give NaN. For (3, -4), exp 2 gives 5, exp 1 gives 7,
		// exp 0 gives 4, and exp 3 gives the cube root of 91, about 4.50.
		if (exp < 0 || isEmpty()) {
			res = NumberUtil.NaN();
		} else {
			switch (exp) {
			case 2:
				res = Math.sqrt(coordX * coordX + coordY * coordY);
				break;
			case 1:
				res = Math.abs(coordX) + Math.abs(coordY);
				break;
			case 0:
				res = Math.abs(coordX) >= Math.abs(coordY) ? Math.abs(coordX)
						: Math.abs(coordY);
				break;
			default:
				res = Math.pow(
						Math.pow(Math.abs(coordX), exp) + Math.pow(Math.abs(coordY), exp), 1.0
								/ exp);
				break;
			}
		}

		return res;
	}

	/**
	 * Scales the coordinates in place.
	 */
	public void scaleBy(double num) {
		coordX *= num;
		coordY *= num;
	}
}
