// Stand-in for the projection engine, which can't be had here: a datum, as its spheroid.
package com.esri.sde.sdk.pe.engine;

public class PeDatum {
	private final PeSpheroid spheroid;

	public PeDatum(PeSpheroid spheroid) {
		this.spheroid = spheroid;
	}

	public PeSpheroid getSpheroid() {
		return spheroid;
	}
}
