// Stand-in for the mapping SDK's apply-edits parameters, which can't be had here: written from its
// caller ArcGISFeatureLayer.applyEdits.
package com.esri.core.internal.a.a;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

/**
 * The layer URL, the features to add and update, the object ids to delete and the
 * spatial reference of the geometries.
 */
public class ApplyEditsParameters {
	public Graphic[] adds;
	public int[] deletes;
	public Graphic[] updates;
	SpatialReference spatialReference;
	String url;

	public void setSpatialReference(SpatialReference sr) {
		spatialReference = sr;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
