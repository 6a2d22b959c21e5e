/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: a spatial reference
 * known by its well-known id (4326 for WGS84 degrees, 102100/3857/102113 for Web Mercator metres).
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A coordinate system named by its well-known id.
 */
public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int wkid;

	protected SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	/**
	 * @return the well-known id
	 */
	public int getID() {
		return wkid;
	}
}
