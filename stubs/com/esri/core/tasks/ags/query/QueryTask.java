// Stand-in for the mapping SDK's query task, which can't be had here: written from its callers in
// ArcGISFeatureLayer, which submit it to an executor.
package com.esri.core.tasks.ags.query;

import com.esri.core.internal.d.FeatureJson;
import com.esri.core.internal.net.http.JsonRequester;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.TaskListener;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Runs a query against url/query and reports the features (status 1) or the error to its listener.
 */
public class QueryTask implements Callable<FeatureSet> {
	private final Query query;
	private final TaskListener<FeatureSet> listener;

	public QueryTask(Query query, TaskListener<FeatureSet> listener) {
		this.query = query;
		this.listener = listener;
	}

	@Override
	public FeatureSet call() {
		FeatureSet result;
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("where", query.where);
			if (query.geometry != null) {
				params.put("geometry", FeatureJson.toJson(query.geometry));
				params.put("geometryType", FeatureJson.type(query.geometry));
				params.put("spatialRel", query.spatialRelationship.value);
			}
			if (query.inSpatialReference != null)
				params.put("inSR", String.valueOf(query.inSpatialReference.getID()));
			if (query.outSpatialReference != null)
				params.put("outSR", String.valueOf(query.outSpatialReference.getID()));
			if (query.outFields != null)
				params.put("outFields", String.join(",", query.outFields));
			if (query.maxAllowableOffset > 0)
				params.put("maxAllowableOffset", String.valueOf(query.maxAllowableOffset));
			params.put("returnIdsOnly", String.valueOf(query.returnIdsOnly));
			params.put("returnGeometry", "true");
			result = FeatureJson.featureSet(JsonRequester.request(query.url + "/query", params, false));
		} catch (Throwable e) {
			listener.onError(e);
			return null;
		}
		listener.onCompletion((short) 1, result);
		return result;
	}
}
