// Stand-in for the mapping SDK's layer description request parameters, which can't be had here:
// written from its caller ArcGISFeatureLayer.initModel.
package com.esri.core.internal.a.a;

/**
 * The URL of the feature service layer whose description is asked for.
 */
public class LayerDescriptionParameters {
	final String url;

	public LayerDescriptionParameters(String url) {
		this.url = url;
	}
}
