// Stand-in for the mapping SDK's web map basemap, which can't be had here: written from its
// callers (WebMap, MapView.WebMapLoader).
package com.esri.core.internal.catalog;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The basemap of a web map: its layers, in drawing order.
 */
public class BaseMap {
	private final List<WebMapLayer> baseMapLayers = new ArrayList<WebMapLayer>();

	/**
	 * Reads the basemap object at the parser's START_OBJECT and leaves the parser on its
	 * END_OBJECT.
	 */
	public static BaseMap fromJson(JsonParser jp) throws Exception {
		BaseMap baseMap = new BaseMap();
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("baseMapLayers".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY)
					baseMap.baseMapLayers.add(WebMapLayer.fromJson(jp));
			} else {
				jp.skipChildren();
			}
		}
		return baseMap;
	}

	public List<WebMapLayer> getBaseMapLayers() {
		return baseMapLayers;
	}
}
