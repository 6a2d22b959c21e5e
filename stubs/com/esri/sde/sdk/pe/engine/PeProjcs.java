// Stand-in for the projection engine, which can't be had here: a projected coordinate system
// (only Web Mercator on the WGS84 sphere is built, by PeFactory).
package com.esri.sde.sdk.pe.engine;

public class PeProjcs extends PeCoordsys {
	private final PeGeogcs geogcs;
	private final PeUnit unit;

	public PeProjcs(int code, String name, PeGeogcs geogcs, PeUnit unit) {
		super(code, name);
		this.geogcs = geogcs;
		this.unit = unit;
	}

	@Override
	public int getType() {
		return 2;
	}

	public PeGeogcs getGeogcs() {
		return geogcs;
	}

	public PeUnit getUnit() {
		return unit;
	}

	/** Web Mercator's y limit in degrees of latitude: where the projected square ends. */
	public static final double MAX_LATITUDE = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI)) - Math.PI / 2);

	/** The valid area in the geographic system's units: a box over all longitudes and up to MAX_LATITUDE. */
	public PeHorizon[] horizonGcsGenerate() {
		double f = Math.PI / 180 / geogcs.getUnit().getUnitFactor();
		return new PeHorizon[] { new PeHorizon(1, 0, 1,
				new double[][] { { -180 * f, -MAX_LATITUDE * f }, { 180 * f, MAX_LATITUDE * f } }) };
	}

	/** The valid area in this system's units: the square of half side pi times the sphere radius. */
	public PeHorizon[] horizonPcsGenerate() {
		double r = Math.PI * geogcs.getDatum().getSpheroid().getAxis() / unit.getUnitFactor();
		return new PeHorizon[] { new PeHorizon(1, 0, 1, new double[][] { { -r, -r }, { r, r } }) };
	}
}
