// Stand-in for the mapping SDK's edit result, which can't be had here: written from its callers
// in ArcGISFeatureLayer.
package com.esri.core.map;

/**
 * The outcome of one add, update, delete or attachment edit: the object id it concerns, its global
 * id and whether it succeeded.
 */
public class FeatureEditResult {
	private final int objectId;
	private final String globalId;
	private final boolean success;

	public FeatureEditResult(int objectId, String globalId, boolean success) {
		this.objectId = objectId;
		this.globalId = globalId;
		this.success = success;
	}

	public int getObjectId() {
		return objectId;
	}

	public String getGlobalId() {
		return globalId;
	}

	public boolean isSuccess() {
		return success;
	}
}
