// Stand-in for the projection engine, which can't be had here: one part of the area where a
// projected system is valid. Kind 0 is a box given by its two corners, kind 1 a polygon.
package com.esri.sde.sdk.pe.engine;

public class PeHorizon {
	private final int nump;
	private final int kind;
	private final int inclusive;
	private double[][] coord;

	/**
	 * @param nump
	 *            the number of parts of the horizon this part belongs to
	 * @param inclusive
	 *            1 if the area inside is valid, 0 if it is excluded
	 */
	PeHorizon(int nump, int kind, int inclusive, double[][] coord) {
		this.nump = nump;
		this.kind = kind;
		this.inclusive = inclusive;
		this.coord = coord;
	}

	/** Releases the parts' coordinates. */
	public static void Delete(PeHorizon[] horizons) {
		for (PeHorizon h : horizons)
			h.coord = null;
	}

	public int getNump() {
		return nump;
	}

	public int getKind() {
		return kind;
	}

	public int getInclusive() {
		return inclusive;
	}

	/** The number of vertices. */
	public int getSize() {
		return coord.length;
	}

	/** The vertices as {x, y} pairs. */
	public double[][] getCoord() {
		return coord;
	}
}
