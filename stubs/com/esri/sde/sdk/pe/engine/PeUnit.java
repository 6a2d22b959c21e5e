// Stand-in for the projection engine, which can't be had here: a unit, as its factor to the base
// unit (radians for angles, metres for lengths).
package com.esri.sde.sdk.pe.engine;

public class PeUnit {
	private final double unitFactor;

	public PeUnit(double unitFactor) {
		this.unitFactor = unitFactor;
	}

	public double getUnitFactor() {
		return unitFactor;
	}
}
