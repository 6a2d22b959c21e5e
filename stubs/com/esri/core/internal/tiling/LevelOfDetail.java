// Stand-in for the mapping SDK's level of detail, which can't be had here: written from its callers.
package com.esri.core.internal.tiling;

import java.io.Serializable;

/**
 * One zoom level of a tiled service: its level number and its resolution in map units per pixel.
 */
public class LevelOfDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int level;
	private final double resolution;

	public LevelOfDetail(int level, double resolution) {
		this.level = level;
		this.resolution = resolution;
	}

	public int getLevel() {
		return level;
	}

	public double getResolution() {
		return resolution;
	}
}
