// Stand-in for the mapping SDK's attachment request parameters, which can't be had here: written
// from its callers in ArcGISFeatureLayer (addAttachment, deleteAttachments, queryAttachmentInfos).
package com.esri.core.internal.a.a;

import java.io.File;

/**
 * The layer URL, the feature's object id, and the file to attach or the attachment ids to delete.
 */
public class AttachmentParameters {
	String url;
	int objectId;
	File file;
	int[] attachmentIds;

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	/**
	 * @param contentType unused: the content type is taken from the file's name
	 */
	public void setFile(File file, String contentType) {
		this.file = file;
	}

	public void setAttachmentIds(int[] attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	String featureUrl() {
		return url + "/" + objectId;
	}
}
