// Stand-in for the mapping SDK's feature query, which can't be had here: written from its callers
// in ArcGISFeatureLayer.
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

/**
 * What to ask a feature service layer (url/query): a where clause and/or a geometry the features
 * must intersect, the fields to return, or only the object ids.
 */
public class Query {

	public enum SpatialRelationship {
		/**
		 * This stub defines only the intersects relation and gives no setter for it, while the
		 * SDK's enum also has contains, crosses, overlaps, touches and within.
		 */
		INTERSECTS("esriSpatialRelIntersects");

		final String value;

		SpatialRelationship(String value) {
			this.value = value;
		}
	}

	String url;
	String where;
	Geometry geometry;
	SpatialReference inSpatialReference;
	SpatialReference outSpatialReference;
	String[] outFields;
	double maxAllowableOffset;
	boolean returnIdsOnly;
	SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setInSpatialReference(SpatialReference sr) {
		inSpatialReference = sr;
	}

	public void setOutSpatialReference(SpatialReference sr) {
		outSpatialReference = sr;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public void setMaxAllowableOffset(double offset) {
		maxAllowableOffset = offset;
	}

	public boolean isReturnIdsOnly() {
		return returnIdsOnly;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}
}
