// Stand-in for the mapping SDK's map service description task, which can't be had here: written
// from its callers (MapView.WebMapLoader, the tiled and dynamic map service layers).
package com.esri.core.internal.tasks.mapservice;

import android.util.Log;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.json.JsonHelper;
import com.esri.core.internal.net.http.JsonRequester;
import com.esri.core.internal.service.MapServiceInfo;
import com.esri.core.internal.tiling.LevelOfDetail;
import com.esri.core.internal.tiling.TileInfo;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads a map service's description (url?f=json): spatial reference, extents and, for a tiled
 * service, its tiling scheme.
 */
public class MapServiceTask implements Callable<MapServiceInfo> {
	private final MapServiceParameters parameters;

	public MapServiceTask(MapServiceParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the description, or null when the service cannot be read
	 */
	@Override
	public MapServiceInfo call() {
		try {
			JsonNode info = JsonRequester.request(parameters.url, null, false);
			JsonNode sr = info.get("spatialReference");
			TileInfo tileInfo = null;
			JsonNode tiling = info.get("tileInfo");
			if (tiling != null && !tiling.isNull()) {
				List<LevelOfDetail> lods = new ArrayList<LevelOfDetail>();
				for (JsonNode lod : tiling.get("lods"))
					lods.add(new LevelOfDetail(lod.get("level").getIntValue(), lod.get(
							"resolution").getDoubleValue()));
				JsonNode origin = tiling.get("origin");
				tileInfo = new TileInfo(new Point(origin.get("x").getDoubleValue(), origin.get("y")
						.getDoubleValue()), JsonHelper.readInt(tiling, "cols", 256),
						JsonHelper.readInt(tiling, "rows", 256), lods);
			}
			return new MapServiceInfo(parameters.url,
					sr == null ? null : SpatialReference.create(JsonHelper.readInt(sr, "wkid", 0)),
					envelope(info.get("fullExtent")), envelope(info.get("initialExtent")), tileInfo);
		} catch (Exception e) {
			Log.w("MapServiceTask", "Cannot read the map service " + parameters.url, e);
			return null;
		}
	}

	/**
	 * @return the envelope of an {xmin, ymin, xmax, ymax} object, or null
	 */
	public static Envelope envelope(JsonNode node) {
		if (node == null || node.get("xmin") == null)
			return null;
		return new Envelope(node.get("xmin").getDoubleValue(), node.get("ymin").getDoubleValue(),
				node.get("xmax").getDoubleValue(), node.get("ymax").getDoubleValue());
	}
}
