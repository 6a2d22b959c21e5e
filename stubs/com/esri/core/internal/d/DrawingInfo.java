// Stand-in for the mapping SDK's drawing info, which can't be had here: written from its caller
// ArcGISFeatureLayer, which takes the layer's renderer from it.
package com.esri.core.internal.d;

import com.esri.core.internal.json.JsonHelper;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;

import org.codehaus.jackson.JsonNode;

/**
 * The drawing info of a feature layer: its renderer.
 */
public class DrawingInfo {
	private final Renderer<?> renderer;

	/**
	 * Makes the renderer of a drawingInfo object; renderer types without a class here give none.
	 */
	public DrawingInfo(JsonNode drawingInfo) throws Exception {
		JsonNode node = drawingInfo == null ? null : drawingInfo.get("renderer");
		String type = JsonHelper.readString(node, "type");
		if (SimpleRenderer.TYPE.equals(type))
			renderer = new SimpleRenderer(node);
		else if (UniqueValueRenderer.TYPE.equals(type))
			renderer = new UniqueValueRenderer(node);
		else if (ClassBreaksRenderer.TYPE.equals(type))
			renderer = new ClassBreaksRenderer(node);
		else
			renderer = null;
	}

	/**
	 * @return the renderer, or null
	 */
	public Object getRenderer() {
		return renderer;
	}
}
