// Stand-in for the mapping SDK's map service request parameters, which can't be had here: written
// from its caller MapView.WebMapLoader.
package com.esri.core.internal.tasks.mapservice;

/**
 * The URL of the map service whose description is asked for.
 */
public class MapServiceParameters {
	final String url;

	public MapServiceParameters(String url) {
		this.url = url;
	}
}
