// Stand-in for the mapping SDK's attachment query task, which can't be had here: written from its
// caller ArcGISFeatureLayer.queryAttachmentInfos.
package com.esri.core.internal.a.a;

import com.esri.core.internal.json.JsonHelper;
import com.esri.core.internal.net.http.JsonRequester;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.tasks.TaskListener;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attachments of a feature (url/objectId/attachments).
 */
public class QueryAttachmentInfosTask extends Task<AttachmentInfo[]> {
	private final AttachmentParameters parameters;

	public QueryAttachmentInfosTask(AttachmentParameters parameters, TaskListener<AttachmentInfo[]> listener) {
		super(listener);
		this.parameters = parameters;
	}

	@Override
	AttachmentInfo[] run() throws Exception {
		List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
		JsonNode list = JsonRequester.request(parameters.featureUrl() + "/attachments", null, false)
				.get("attachmentInfos");
		if (list != null)
			for (JsonNode info : list)
				infos.add(new AttachmentInfo(JsonHelper.readInt(info, "id", -1), JsonHelper.readString(
						info, "name"), info.path("size").getLongValue()));
		return infos.toArray(new AttachmentInfo[0]);
	}
}
