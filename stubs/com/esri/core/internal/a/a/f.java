// Stand-in for the mapping SDK's apply-edits parameters, which can't be had here: written from its
// caller ArcGISFeatureLayer.applyEdits.
package com.esri.core.internal.a.a;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

/**
 * The layer URL, the features to add (a) and update (c), the object ids to delete (b_2) and the
 * spatial reference of the geometries.
 */
public class f {
	public Graphic[] a;
	public int[] b_2;
	public Graphic[] c;
	SpatialReference spatialReference;
	String url;

	public void a(SpatialReference sr) {
		spatialReference = sr;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
