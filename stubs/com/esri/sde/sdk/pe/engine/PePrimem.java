// Stand-in for the projection engine, which can't be had here: a prime meridian by its longitude.
package com.esri.sde.sdk.pe.engine;

public class PePrimem {
	private final double longitude;

	public PePrimem(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
