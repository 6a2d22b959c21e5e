// Stand-in for the mapping SDK's feature set, which can't be had here: written from its callers
// in ArcGISFeatureLayer.
package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;

/**
 * Features (graphics with attributes) and the spatial reference of their geometries.
 */
public class FeatureSet {
	private final Graphic[] graphics;
	private SpatialReference spatialReference;

	public FeatureSet(Graphic[] graphics, SpatialReference spatialReference) {
		this.graphics = graphics;
		this.spatialReference = spatialReference;
	}

	public Graphic[] getGraphics() {
		return graphics;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}
}
