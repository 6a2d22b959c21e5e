// Stand-in for the mapping SDK's tiling scheme, which can't be had here: written from its callers.
package com.esri.core.internal.tiling;

import com.esri.core.geometry.Point;

import java.io.Serializable;
import java.util.List;

/**
 * The tiling scheme of a tiled service: the origin (upper-left corner of tile row 0, column 0), the
 * tile size in pixels and the levels of detail.
 */
public class TileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public Point origin;
	public int tileWidth;
	public int tileHeight;
	public List<LevelOfDetail> lods;

	public TileInfo(Point origin, int tileWidth, int tileHeight,
			List<LevelOfDetail> lods) {
		this.origin = origin;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.lods = lods;
	}
}
