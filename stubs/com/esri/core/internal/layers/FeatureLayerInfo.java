// Stand-in for the mapping SDK's feature-layer description, which can't be had here: only the
// name of the layer's geometry field, which the shape converter reads (null or empty: none).
package com.esri.core.internal.layers;

public class FeatureLayerInfo {
	private final String geometryField;

	public FeatureLayerInfo(String geometryField) {
		this.geometryField = geometryField;
	}

	public String getGeometryField() {
		return geometryField;
	}
}
