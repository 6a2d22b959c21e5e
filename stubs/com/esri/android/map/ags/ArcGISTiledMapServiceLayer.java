// Stand-in for the mapping SDK's tiled map service layer, which can't be had here: written from its
// callers (the app's map screens, MapView) and the service description format it reads.
package com.esri.android.map.ags;

import android.content.Context;

import com.esri.android.map.TiledLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.net.http.ContentFetcher;
import com.esri.core.internal.service.MapServiceInfo;
import com.esri.core.internal.tasks.mapservice.MapServiceParameters;
import com.esri.core.internal.tasks.mapservice.MapServiceTask;
import com.esri.core.internal.tiling.TileInfo;
import com.esri.core.map.TiledLayerModel;

import java.io.IOException;

/**
 * A layer showing the tiles of a tiled map service. Its model is built from the service
 * description (url?f=json): spatial reference, tiling scheme and extents; tiles are fetched from
 * url/tile/level/row/column.
 */
public class ArcGISTiledMapServiceLayer extends TiledLayer {

	public ArcGISTiledMapServiceLayer(Context context, String url) {
		super(context, null);
		setUrl(url);
	}

	@Override
	protected TiledLayerModel initModel() throws Exception {
		MapServiceInfo info = new MapServiceTask(new MapServiceParameters(getUrl())).call();
		if (info == null)
			throw new IOException("Cannot read the map service " + getUrl());
		SpatialReference sr = info.getSpatialReference();
		ServiceModel serviceModel = new ServiceModel(getUrl(), sr, info.getFullExtent(),
				info.getTileInfo());
		Envelope start = info.getInitialExtent() != null ? info.getInitialExtent() : info
				.getFullExtent();
		// Gives the layer a center and resolution until the map sets its own extent.
		serviceModel.setExtent(start, 400, 400, sr);
		return serviceModel;
	}

	static class ServiceModel extends TiledLayerModel {
		private static final long serialVersionUID = 1L;
		private final String url;

		ServiceModel(String url, SpatialReference sr, Envelope fullExtent,
				TileInfo tileInfo) {
			super(sr, fullExtent, tileInfo);
			this.url = url;
		}

		/**
		 * TiledLayer asks for tiles as (level, row, column).
		 */
		@Override
		public byte[] getTile(int level, int row, int col) throws Exception {
			return ContentFetcher.fetchBytes(url + "/tile/" + level + "/" + row + "/" + col, null);
		}
	}
}
