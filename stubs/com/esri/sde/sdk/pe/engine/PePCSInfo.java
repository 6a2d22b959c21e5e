// Stand-in for the projection engine, which can't be had here: facts about a projected system,
// its coordinate domain and whether its poles can be projected.
package com.esri.sde.sdk.pe.engine;

public class PePCSInfo {
	private final double[][] domain;

	private PePCSInfo(double[][] domain) {
		this.domain = domain;
	}

	/**
	 * @param flags
	 *            ignored
	 */
	public static PePCSInfo generate(PeProjcs pcs, int flags) {
		return new PePCSInfo(pcs.horizonPcsGenerate()[0].getCoord());
	}

	public double getDomainMinx() {
		return domain[0][0];
	}

	public double getDomainMiny() {
		return domain[0][1];
	}

	public double getDomainMaxx() {
		return domain[1][0];
	}

	public double getDomainMaxy() {
		return domain[1][1];
	}

	/** 0: Web Mercator cannot show the north pole. */
	public int getNorthPoleLocation() {
		return 0;
	}

	/** 0: Web Mercator cannot show the south pole. */
	public int getSouthPoleLocation() {
		return 0;
	}
}
