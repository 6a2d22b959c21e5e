// Stand-in for the mapping SDK's delete-attachments task, which can't be had here: written from
// its caller ArcGISFeatureLayer.deleteAttachments.
package com.esri.core.internal.a.a;

import com.esri.core.internal.net.http.JsonRequester;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.tasks.TaskListener;

import java.util.HashMap;

/**
 * Deletes attachments of a feature (url/objectId/deleteAttachments); one result per id.
 */
public class DeleteAttachmentsTask extends Task<FeatureEditResult[]> {
	private final AttachmentParameters parameters;

	public DeleteAttachmentsTask(AttachmentParameters parameters, TaskListener<FeatureEditResult[]> listener) {
		super(listener);
		this.parameters = parameters;
	}

	@Override
	FeatureEditResult[] run() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("attachmentIds", ApplyEditsTask.join(parameters.attachmentIds));
		return ApplyEditsTask.results(JsonRequester.request(parameters.featureUrl() + "/deleteAttachments",
				params, true).get("deleteAttachmentResults"));
	}
}
