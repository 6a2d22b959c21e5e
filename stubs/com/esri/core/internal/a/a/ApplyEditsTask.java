// Stand-in for the mapping SDK's apply-edits task, which can't be had here: written from its
// caller ArcGISFeatureLayer.applyEdits.
package com.esri.core.internal.a.a;

import com.esri.core.internal.d.FeatureJson;
import com.esri.core.internal.json.JsonHelper;
import com.esri.core.internal.net.http.JsonRequester;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.tasks.TaskListener;

import org.codehaus.jackson.JsonNode;

import java.util.HashMap;

/**
 * Sends adds, updates and deletes to url/applyEdits; the result holds the add, delete and update
 * results in that order, each in the order of what was sent.
 */
public class ApplyEditsTask extends Task<FeatureEditResult[][]> {
	private final ApplyEditsParameters parameters;

	public ApplyEditsTask(ApplyEditsParameters parameters, TaskListener<FeatureEditResult[][]> listener) {
		super(listener);
		this.parameters = parameters;
	}

	@Override
	FeatureEditResult[][] run() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		if (parameters.adds != null)
			params.put("adds", FeatureJson.toJson(parameters.adds));
		if (parameters.updates != null)
			params.put("updates", FeatureJson.toJson(parameters.updates));
		if (parameters.deletes != null)
			params.put("deletes", join(parameters.deletes));
		if (parameters.spatialReference != null)
			params.put("sr", String.valueOf(parameters.spatialReference.getID()));
		JsonNode answer = JsonRequester.request(parameters.url + "/applyEdits", params, true);
		return new FeatureEditResult[][] { results(answer.get("addResults")),
				results(answer.get("deleteResults")), results(answer.get("updateResults")) };
	}

	static String join(int[] ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(sb.length() > 0 ? "," : "").append(id);
		return sb.toString();
	}

	static FeatureEditResult result(JsonNode r) {
		return new FeatureEditResult(JsonHelper.readInt(r, "objectId", -1), JsonHelper.readString(
				r, "globalId"), r.path("success").getBooleanValue());
	}

	static FeatureEditResult[] results(JsonNode list) {
		FeatureEditResult[] results = new FeatureEditResult[list == null ? 0 : list.size()];
		for (int k = 0; k < results.length; k++)
			results[k] = result(list.get(k));
		return results;
	}
}
