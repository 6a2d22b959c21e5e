// Stand-in for the mapping SDK's feature type, which can't be had here: written from its callers
// in ArcGISFeatureLayer (createFeatureWithType, getTypes).
package com.esri.core.map;

/**
 * A subtype of a layer's features, with the templates to create features of it.
 */
public class FeatureType {
	private final FeatureTemplate[] templates;

	public FeatureType(FeatureTemplate[] templates) {
		this.templates = templates;
	}

	public FeatureTemplate[] getTemplates() {
		return templates;
	}
}
