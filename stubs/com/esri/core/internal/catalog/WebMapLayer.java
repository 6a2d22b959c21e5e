// Stand-in for the mapping SDK's web map layer entry, which can't be had here: written from its
// callers (WebMap, MapView.WebMapLoader).
package com.esri.core.internal.catalog;

import com.esri.core.internal.json.JsonHelper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import java.net.URL;

/**
 * One layer of a web map: its service URL, its "type" (set only for layers without a service
 * URL, such as OpenStreetMap), whether it is shown and whether it is a reference layer drawn on
 * top.
 */
public class WebMapLayer {
	private URL url;
	private String type;
	private boolean visible = true;
	private boolean reference;

	/**
	 * Reads the layer object at the parser's START_OBJECT and leaves the parser on its END_OBJECT.
	 */
	public static WebMapLayer fromJson(JsonParser jp) throws Exception {
		JsonNode node = JsonHelper.readTree(jp);
		WebMapLayer layer = new WebMapLayer();
		String url = JsonHelper.readString(node, "url");
		layer.url = url == null ? null : new URL(url);
		layer.type = JsonHelper.readString(node, "type");
		JsonNode visibility = node.get("visibility");
		if (visibility != null && visibility.isBoolean())
			layer.visible = visibility.getBooleanValue();
		JsonNode reference = node.get("isReference");
		layer.reference = reference != null && reference.getBooleanValue();
		return layer;
	}

	public URL getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isReference() {
		return reference;
	}
}
