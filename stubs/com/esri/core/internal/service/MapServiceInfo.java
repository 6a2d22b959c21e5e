// Stand-in for the mapping SDK's map service description, which can't be had here: written from
// its callers (MapView.WebMapLoader, the tiled and dynamic map service layers).
package com.esri.core.internal.service;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tiling.TileInfo;

/**
 * What a map service says of itself. A service with a tiling scheme is tiled; one without is
 * drawn from exported images.
 */
public class MapServiceInfo {
	private final String url;
	private final SpatialReference spatialReference;
	private final Envelope fullExtent;
	private final Envelope initialExtent;
	private final TileInfo tileInfo;

	public MapServiceInfo(String url, SpatialReference spatialReference, Envelope fullExtent,
			Envelope initialExtent, TileInfo tileInfo) {
		this.url = url;
		this.spatialReference = spatialReference;
		this.fullExtent = fullExtent;
		this.initialExtent = initialExtent;
		this.tileInfo = tileInfo;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return the tiling scheme, or null for a service that is not tiled
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}
}
