// Stand-in for the mapping SDK's feature-cache failure, which can't be had here: written from its
// callers in ArcGISFeatureLayer, which catch it around every cache call.
package com.esri.android.b;

/**
 * Thrown when the local feature cache cannot create, fill or read a layer's table.
 */
public class FeatureCacheException extends Exception {
	private static final long serialVersionUID = 1L;

	public FeatureCacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
