// Stand-in for the mapping SDK's geometry library, which can't be had here: a spatial reference
// made from a projection-engine coordinate system, known by its code.
package com.esri.core.geometry;

import com.esri.sde.sdk.pe.engine.PeCoordsys;

public class SpatialReferenceImpl extends SpatialReference {
	private static final long serialVersionUID = 1L;

	private SpatialReferenceImpl(int wkid) {
		super(wkid);
	}

	/**
	 * @param coordSys
	 *            the coordinate system
	 * @param unused
	 *            ignored (callers pass null)
	 */
	public static SpatialReferenceImpl create(PeCoordsys coordSys, Object unused) {
		return new SpatialReferenceImpl(coordSys.getCode());
	}
}
