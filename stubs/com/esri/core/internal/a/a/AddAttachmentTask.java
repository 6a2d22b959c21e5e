// Stand-in for the mapping SDK's add-attachment task, which can't be had here: written from its
// caller ArcGISFeatureLayer.addAttachment.
package com.esri.core.internal.a.a;

import com.esri.core.internal.net.http.JsonRequester;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.tasks.TaskListener;

/**
 * Uploads a file to a feature (url/objectId/addAttachment); the result holds the new attachment's
 * id.
 */
public class AddAttachmentTask extends Task<FeatureEditResult> {
	private final AttachmentParameters parameters;

	public AddAttachmentTask(AttachmentParameters parameters, TaskListener<FeatureEditResult> listener) {
		super(listener);
		this.parameters = parameters;
	}

	@Override
	FeatureEditResult run() throws Exception {
		return ApplyEditsTask.result(JsonRequester.upload(parameters.featureUrl() + "/addAttachment",
				"attachment", parameters.file).get("addAttachmentResult"));
	}
}
