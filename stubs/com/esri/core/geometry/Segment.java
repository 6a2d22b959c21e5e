/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: a straight segment
 * of a path.
 */
package com.esri.core.geometry;

/**
 * A straight segment from a start to an end point.
 */
public class Segment {
	private final double startX, startY, endX, endY;

	Segment(double startX, double startY, double endX, double endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	public double getStartX() {
		return startX;
	}

	public double getStartY() {
		return startY;
	}

	public double getEndX() {
		return endX;
	}

	public double getEndY() {
		return endY;
	}
}
