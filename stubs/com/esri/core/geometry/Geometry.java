/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: the base of the
 * geometries the map code draws, hit-tests and keeps in graphics.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Base of all geometries. Serializable because graphics and layer models keep geometries.
 */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of geometry named by feature services.
	 */
	public enum Type {
		/**
		 * The library's Type also has unknown, line and envelope kinds, which are missing here.
		 */
		Point, MultiPoint, Polyline, Polygon
	}

	/**
	 * @return true if the geometry has no coordinates
	 */
	public abstract boolean isEmpty();

	/**
	 * Sets the given envelope to the bounds of this geometry, or empties it for an empty
	 * geometry.
	 */
	public abstract void queryEnvelope2D(Envelope2D env);
}
