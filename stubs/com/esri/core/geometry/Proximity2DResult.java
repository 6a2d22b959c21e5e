/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: the answer of a
 * nearest-coordinate search.
 */
package com.esri.core.geometry;

/**
 * The nearest coordinate found and its distance from the searched point; empty when the geometry
 * searched was empty.
 */
public class Proximity2DResult {
	private final Point coordinate;
	private final double distance;

	/** An empty result. */
	Proximity2DResult() {
		this(null, Double.NaN);
	}

	Proximity2DResult(Point coordinate, double distance) {
		this.coordinate = coordinate;
		this.distance = distance;
	}

	public boolean isEmpty() {
		return coordinate == null;
	}

	public Point getCoordinate() {
		return coordinate;
	}

	public double getDistance() {
		return distance;
	}
}
