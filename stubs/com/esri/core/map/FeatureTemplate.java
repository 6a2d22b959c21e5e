// Stand-in for the mapping SDK's feature template, which can't be had here: written from its
// callers in ArcGISFeatureLayer (createFeatureWithTemplate).
package com.esri.core.map;

import java.util.Map;

/**
 * The attribute values that new features start with.
 */
public class FeatureTemplate {
	private final Map<String, Object> prototype;

	public FeatureTemplate(Map<String, Object> prototype) {
		this.prototype = prototype;
	}

	/**
	 * @return the attribute values of a new feature
	 */
	public Map<String, Object> getPrototype() {
		return prototype;
	}
}
