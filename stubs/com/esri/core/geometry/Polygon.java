/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: a polygon, whose
 * paths are rings.
 */
package com.esri.core.geometry;

/**
 * A polygon: each path is a ring closed from its last vertex back to its first. A point lies
 * inside when it is inside an odd number of rings.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	boolean isClosed() {
		return true;
	}
}
