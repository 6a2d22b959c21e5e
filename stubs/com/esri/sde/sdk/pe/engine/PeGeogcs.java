// Stand-in for the projection engine, which can't be had here: a geographic coordinate system
// (only WGS84 is built, by PeFactory).
package com.esri.sde.sdk.pe.engine;

public class PeGeogcs extends PeCoordsys {
	private final PeDatum datum;
	private final PePrimem primem;
	private final PeUnit unit;

	public PeGeogcs(int code, String name, PeDatum datum, PePrimem primem, PeUnit unit) {
		super(code, name);
		this.datum = datum;
		this.primem = primem;
		this.unit = unit;
	}

	@Override
	public int getType() {
		return 1;
	}

	public PeDatum getDatum() {
		return datum;
	}

	public PePrimem getPrimem() {
		return primem;
	}

	public PeUnit getUnit() {
		return unit;
	}
}
