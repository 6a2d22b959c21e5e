// Stand-in for the mapping SDK's attachment description, which can't be had here: written from its
// callers in ArcGISFeatureLayer (queryAttachmentInfos).
package com.esri.core.map;

/**
 * A file attached to a feature: its id, name and size in bytes.
 */
public class AttachmentInfo {
	private final int id;
	private final String name;
	private final long size;

	public AttachmentInfo(int id, String name, long size) {
		this.id = id;
		this.name = name;
		this.size = size;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}
