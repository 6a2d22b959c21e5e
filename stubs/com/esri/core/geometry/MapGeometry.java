/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: a geometry paired
 * with the spatial reference of its coordinates.
 */
package com.esri.core.geometry;

/**
 * A geometry with its spatial reference.
 */
public class MapGeometry {
	private final Geometry geometry;
	private final SpatialReference spatialReference;

	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}
