// Stand-in for the mapping SDK's extent listener, which can't be had here: written from its callers.
package com.esri.android.map.event;

import com.esri.core.geometry.Envelope;

import java.io.Serializable;

/**
 * Implement this interface to learn when the extent of the MapView changes.
 */
public interface OnMapExtentChangedListener extends Serializable {

	/**
	 * Called on the UI thread with the new extent of the base layer.
	 * 
	 * @param extent
	 *            the extent shown, in map units.
	 * @param resolution
	 *            map units per pixel.
	 * @param width
	 *            the view width in pixels.
	 * @param height
	 *            the view height in pixels.
	 */
	public void onExtentChanged(Envelope extent, double resolution, int width,
			int height);
}
