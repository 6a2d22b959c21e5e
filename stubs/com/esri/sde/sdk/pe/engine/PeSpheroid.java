// Stand-in for the projection engine, which can't be had here: a spheroid by semi-major axis and
// flattening.
package com.esri.sde.sdk.pe.engine;

public class PeSpheroid {
	private final double axis;
	private final double flattening;

	public PeSpheroid(double axis, double flattening) {
		this.axis = axis;
		this.flattening = flattening;
	}

	public double getAxis() {
		return axis;
	}

	public double getFlattening() {
		return flattening;
	}
}
