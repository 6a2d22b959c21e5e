// Stand-in for the mapping SDK's drawing info, which can't be had here: written from its caller
// ArcGISFeatureLayer, which takes the layer's renderer from it.
package com.esri.core.internal.d;

import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;

import org.codehaus.jackson.JsonNode;

/**
 * The drawing info of a feature layer: its renderer.
 */
public class b {
	private final Renderer<?> renderer;

	/**
	 * Makes the renderer of a drawingInfo object; renderer types without a class here give none.
	 */
	public b(JsonNode drawingInfo) throws Exception {
		JsonNode node = drawingInfo == null ? null : drawingInfo.get("renderer");
		JsonNode type = node == null ? null : node.get("type");
		renderer = type != null && SimpleRenderer.TYPE.equals(type.getTextValue()) ? new SimpleRenderer(
				node) : null;
	}

	/**
	 * @return the renderer, or null
	 */
	public Object a() {
		return renderer;
	}
}
