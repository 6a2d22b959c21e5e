// Stand-in for the projection engine, which can't be had here: a coordinate system with its
// well-known code and name. Only WGS84 (PeGeogcs) and Web Mercator (PeProjcs) exist.
package com.esri.sde.sdk.pe.engine;

public abstract class PeCoordsys {
	private final int code;
	private final String name;

	PeCoordsys(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/** 1 for geographic, 2 for projected. */
	public abstract int getType();
}
