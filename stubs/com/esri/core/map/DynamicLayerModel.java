// Stand-in for the mapping SDK's dynamic layer model, which can't be had here: written from its
// caller DynamicLayer, which asks it for an image of the current extent.
package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * The model of a layer drawn from one image of the current extent at a time.
 */
public abstract class DynamicLayerModel extends LayerModel {
	private static final long serialVersionUID = 1L;

	public DynamicLayerModel(SpatialReference defaultSR, Envelope fullExtent) {
		super(defaultSR, fullExtent);
	}

	/**
	 * @return the encoded image (e.g. PNG) of the model's current extent at the given pixel size
	 */
	public abstract byte[] getImage(int width, int height) throws Exception;
}
