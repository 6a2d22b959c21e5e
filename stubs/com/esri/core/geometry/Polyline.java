/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: a polyline, whose
 * paths are open lines.
 */
package com.esri.core.geometry;

/**
 * A polyline: each path is an open line through its vertices.
 */
public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	boolean isClosed() {
		return false;
	}
}
