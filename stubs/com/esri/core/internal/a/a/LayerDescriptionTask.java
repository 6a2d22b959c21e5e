// Stand-in for the mapping SDK's layer description task, which can't be had here: written from its
// caller ArcGISFeatureLayer.initModel.
package com.esri.core.internal.a.a;

import com.esri.core.internal.d.LayerDescription;
import com.esri.core.internal.net.http.JsonRequester;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a feature service layer's description (url?f=json).
 */
public class LayerDescriptionTask {
	private final LayerDescriptionParameters parameters;

	public LayerDescriptionTask(LayerDescriptionParameters parameters) {
		this.parameters = parameters;
	}

	public LayerDescription execute() throws Exception {
		JsonParser jp = JsonRequester.requestJson(parameters.url, null);
		try {
			return LayerDescription.fromJson(jp);
		} finally {
			jp.close();
		}
	}
}
