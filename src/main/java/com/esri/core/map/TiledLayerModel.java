/*
 * Tracks the tile level, resolution and scale of a tiled layer, and turns a map envelope into a
 * range of tile rows and columns clipped to the layer's full extent. The constructor reads the
 * level range and resolutions from the tile info's levels and then picks a starting level.
 * setExtent, zoom, zoomin, zoomout and setResolution all go through updateLOD first, so level,
 * resolution and resolutionScale change together. toGrid and toGridStateless both end in
 * buildGrid, which calls computeTileRange for the requested envelope and again for the full
 * extent. Subclasses supply tile bytes through getTile.
 */
package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tiling.LevelOfDetail;
import com.esri.core.internal.tiling.TileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TiledLayerModel extends LayerModel {

	private static final long serialVersionUID = 1L;
	// tiled layer variables
	private final TileInfo tileInfo;
	/**
	 * Starts at the opposite extreme so the first level read in the constructor replaces both
	 * bounds.
	 */
	private int maxLevel = Integer.MIN_VALUE;
	private int minLevel = Integer.MAX_VALUE;
	/**
	 * A negative level makes updateLOD(int) choose the middle entry of the tile info's levels.
	 */
	private int level = -1;
	/**
	 * Ratio of the chosen level's resolution to the current resolution; it is 1.0 when they match.
	 */
	private double resolutionScale = 1.0;
	private final ArrayList<Double> resolutions = new ArrayList<Double>();

	public static class TileGrid implements Serializable {

		private static final long serialVersionUID = 1L;
		public final int startRow, startCol, endRow, endCol, offsetX, offsetY,
				tileLevel, tileWidth, tileHeight;
		public final boolean resize;

		TileGrid(int startRow, int startCol, int endRow, int endCol, int offsetX, int offsetY,
				int level, int tileWidth, int tileHeight, boolean resize) {
			this.startRow = startRow;
			this.startCol = startCol;
			this.endRow = endRow;
			this.endCol = endCol;
			this.offsetX = offsetX;
			this.offsetY = offsetY;

			this.tileLevel = level;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
			this.resize = resize;
		}
	}

	public TiledLayerModel(SpatialReference sr,
			Envelope env, TileInfo tileInfo) {
		super(sr, env);
		this.tileInfo = tileInfo;
		if (tileInfo == null) {
			throw new UnsupportedOperationException(
					"TileLayer with no tile info.");
		}

		for (LevelOfDetail lod : tileInfo.lods) {
			maxLevel = Math.max(maxLevel, lod.getLevel());
			minLevel = Math.min(minLevel, lod.getLevel());
			resolutions.add(lod.getResolution());
		}

		// level is still -1 here, so the middle level is chosen; with five levels that is the one
		// at index 2.
		updateLOD(level);
	}

	@Override
	public void setExtent(Point newCenterPoint, double newResolution, int width, int height,
			SpatialReference sr) {
		// updateLOD keeps the requested resolution, or the current one when NaN, and picks the
		// nearest level and its scale; the inherited code then builds the extent from that
		// resolution.
		updateLOD(Double.isNaN(newResolution)? resolution : newResolution);
		super.setExtent(newCenterPoint, resolution, width, height, sr);
	}


	/**
	 * @return TileGrid for the current extent and level
	 */
	public TileGrid toGrid() {
		return buildGrid(extent, resolution, resolutionScale, level);
	}

	/**
	 * @param envelope
	 * @param mapResolution
	 * @return TileGrid for the given envelope at the closest level
	 */
	public TileGrid toGridStateless(Envelope envelope, double mapResolution) {
		// calculate our tile scale
		int level = 0;
		double scale = 1, minFactor = Integer.MAX_VALUE;

		for (LevelOfDetail lod : tileInfo.lods) {
			final double factor = Math.abs(lod.getResolution() - mapResolution);

			if (factor < minFactor) {
				level = lod.getLevel(); 
				// With a level resolution of 2.0 and a map resolution of 1.6, scale is 1.25, so a
				// 256-pixel tile is drawn 320 pixels wide.
				scale = lod.getResolution() / mapResolution;
				minFactor = factor;
			}
		}

		return buildGrid(envelope, mapResolution, scale, level);
	}

	private TileGrid buildGrid(Envelope env, double resolution, double scale, int level) {
		
		int[][] indices = computeTileRange(env, resolution, scale);
		TileGrid grid = null;
		// The full-extent range bounds the requested range; if either range is null, no grid is
		// built.
		int[][] bounds = computeTileRange(fullExtent, resolution, scale);

		if (indices != null && bounds != null) {
			int startRow = indices[0][0] < bounds[0][0] ? bounds[0][0] : indices[0][0];
			int startCol = indices[0][1] < bounds[0][1] ? bounds[0][1] : indices[0][1];
			int endRow = indices[1][0] > bounds[1][0] ? bounds[1][0] : indices[1][0];
			int endCol = indices[1][1] > bounds[1][1] ? bounds[1][1] : indices[1][1];
			
			// When the envelope lies wholly past one side of the full extent, start exceeds end,
			// and the range shrinks to the single edge column nearest the envelope.
			if (startCol > endCol) {
				startCol = startCol == bounds[0][1] ? startCol : endCol;
				endCol = startCol;
			}
			if (startRow > endRow) {
				startRow = startRow == bounds[0][0] ? startRow : endRow;
				endRow = startRow;
			}
			// find the tile containing the requested envelope
			final double tileWidth = tileInfo.tileWidth * scale;
			final double tileHeight = tileInfo.tileHeight * scale;
			// Map coordinates of the start tile's top-left corner, where tile size in pixels times
			// resolution gives map units.
			double x = startCol * resolution * tileWidth + tileInfo.origin.getX();
			double y = tileInfo.origin.getY() - startRow * resolution * tileHeight;
			// compute the offset of this tile to the expected envelope
			double offsetX = (x - env.getXMin()) / resolution;
			double offsetY = (env.getYMax() - y) / resolution;
			grid = new TileGrid(startRow, startCol, endRow, endCol, (int) Math.round(offsetX),
					(int) Math.round(offsetY), level, (int) Math.round(tileWidth),
					(int) Math.round(tileHeight), Math.abs(tileWidth - tileInfo.tileWidth) < 1.0 ? false : true);
		}

		return grid;
	}

	private int[][] computeTileRange(Envelope envelope, double resolution,
			double resolutionScale) {
		int[][] indices = null;
		try {
			final Point origin = tileInfo.origin;
			// Tile size in map units, for example 256 * 1.0 * 2.0 = 512.
			final double tileWidth = tileInfo.tileWidth * resolutionScale * resolution;
			final double tileHeight = tileInfo.tileHeight * resolutionScale * resolution;

			// Rows count down from the origin's y and columns count right from its x; with origin
			// x 0, xmin 1100 and tile width 512, startCol is 2.
			int startRow = (int) Math.floor((origin.getY() - envelope.getYMax())
					/ tileHeight);
			int startCol = (int) Math.floor((envelope.getXMin() - origin.getX())
					/ tileWidth);
			int endRow = (int) Math.floor((origin.getY() - envelope.getYMin())
					/ tileHeight);
			int endCol = (int) Math.floor((envelope.getXMax() - origin.getX())
					/ tileWidth);

			indices = new int[][] {
					{ startRow < 0 ? 0 : startRow, startCol < 0 ? 0 : startCol },
					{ endRow < 0 ? 0 : endRow, endCol < 0 ? 0 : endCol } };
		} catch (Exception e) {
			indices = null;
		}

		return indices;
	}

	/**
	 * If no level matches, level and resolution stay as they were, but resolutionScale is still
	 * reset to 1.
	 */
	protected double updateLOD(int targetLevel) {
		this.resolutionScale = 1.0;
		if (targetLevel >= 0) {
			for (LevelOfDetail lod : tileInfo.lods) {
				if (lod.getLevel() == targetLevel) {
					level = lod.getLevel();
					resolution = lod.getResolution();
					break;
				}
			}
		} else {
			LevelOfDetail middle = tileInfo.lods.get(tileInfo.lods.size() / 2);
			this.level = middle.getLevel();
			this.resolution = middle.getResolution();
		}
		return resolution;
	}

	protected double updateLOD(double targetResolution) {
		resolutionScale = 1.0;

		double minFactor = Integer.MAX_VALUE;
		for (LevelOfDetail lod : tileInfo.lods) {
			double factor = Math.abs(lod.getResolution() - targetResolution);

			if (factor < minFactor) {
				level = lod.getLevel();
				// The requested resolution is kept and the scale carries the difference; with
				// levels at 4.0 and 2.0, a target of 2.5 picks the 2.0 level with a scale of 0.8.
				resolution = targetResolution;
				resolutionScale = lod.getResolution() / resolution;
				minFactor = factor;
			}

		}
		return resolution;
	}
	
	/**
	 * Zooms in one level around the given pixel offset.
	 * 
	 * @param x
	 * @param y
	 */
	public void zoomin(int x, int y) {
		double oldResolution = resolution;
		// At maxLevel the level does not change, so applyZoom gets equal resolutions and the
		// extent stays as it is.
		updateLOD(level < maxLevel ? level + 1 : level);
		applyZoom(x, y, oldResolution, resolution);
	}

	/**
	 * Zooms out one level around the given pixel offset.
	 * 
	 * @param x
	 * @param y
	 */
	public void zoomout(int x, int y) {
		double oldResolution = resolution;
		// At minLevel the level does not change, so the extent stays as it is.
		updateLOD(level > minLevel ? level - 1 : level);
		applyZoom(x, y, oldResolution, resolution);
	}

	@Override
	public double zoom(float pdx, float pdy, double targetResolution) {
		double oldRes = resolution;
		updateLOD(targetResolution);
		applyZoom(pdx, pdy, oldRes, resolution);
		return resolution;
	}

	@Override
	/**
	 * @param res
	 */
	public void setResolution(double res) {
		// Unlike the inherited version, this does not recompute the screen size from the extent.
		updateLOD(res);
	}
	
	public int getLodTileWidth() {
		return tileInfo.tileWidth;
	}
	
	public int getLodTileHeight() {
		return tileInfo.tileHeight;
	}

	/**
	 * @return A read-only list of the resolutions of the tile levels.
	 */
	public List<Double> getResolutions() {
		// The resolutions are in the same order as the tile info's levels.
		return Collections.unmodifiableList(resolutions);
	}
	
	public int getLevel() {
		return level;
	}

	/**
	 * Fetches a map tile for the specified row, column, and level.
	 * 
	 * @param row
	 *            The row of the grid.
	 * @param col
	 *            The column of the grid.
	 * @param level
	 *            The level to fetch the grid for.
	 * @return The bytes of the tile.
	 */
	public abstract byte[] getTile(int row, int col, int level) throws Exception;

}
