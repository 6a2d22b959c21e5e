// Stand-in for the mapping SDK's tiled map service layer, which can't be had here: written from its
// callers (the app's map screens, MapView) and the service description format it reads.
package com.esri.android.map.ags;

import android.content.Context;

import com.esri.android.map.TiledLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tiling.LevelOfDetail;
import com.esri.core.internal.tiling.TileInfo;
import com.esri.core.map.TiledLayerModel;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
		Map<?, ?> info = (Map<?, ?>) readJson(fetch(getUrl() + "?f=json"));
		SpatialReference sr = SpatialReference.create(number(
				(Map<?, ?>) info.get("spatialReference"), "wkid").intValue());

		Map<?, ?> tiling = (Map<?, ?>) info.get("tileInfo");
		Map<?, ?> origin = (Map<?, ?>) tiling.get("origin");
		List<LevelOfDetail> lods = new ArrayList<LevelOfDetail>();
		for (Object o : (List<?>) tiling.get("lods")) {
			Map<?, ?> lod = (Map<?, ?>) o;
			lods.add(new LevelOfDetail(number(lod, "level").intValue(), number(
					lod, "resolution").doubleValue()));
		}
		TileInfo tileInfo = new TileInfo(new Point(number(origin, "x")
				.doubleValue(), number(origin, "y").doubleValue()), number(
				tiling, "cols").intValue(), number(tiling, "rows").intValue(), lods);

		Envelope fullExtent = envelope((Map<?, ?>) info.get("fullExtent"));
		Envelope initialExtent = envelope((Map<?, ?>) info.get("initialExtent"));
		ServiceModel serviceModel = new ServiceModel(getUrl(), sr, fullExtent,
				tileInfo);
		// Gives the layer a center and resolution until the map sets its own extent.
		serviceModel.setExtent(initialExtent != null ? initialExtent
				: fullExtent, 400, 400, sr);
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
			return fetch(url + "/tile/" + level + "/" + row + "/" + col);
		}
	}

	static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + url);
			InputStream in = connection.getInputStream();
			try {
				return in.readAllBytes();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static Object readJson(byte[] json) throws IOException {
		JsonParser parser = new JsonFactory().createJsonParser(json);
		try {
			parser.nextToken();
			return readValue(parser);
		} finally {
			parser.close();
		}
	}

	/**
	 * Reads the value at the current token: objects as maps, arrays as lists, numbers as Double,
	 * strings as String, anything else as null.
	 */
	private static Object readValue(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.START_OBJECT) {
			Map<String, Object> map = new HashMap<String, Object>();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				map.put(name, readValue(parser));
			}
			return map;
		} else if (token == JsonToken.START_ARRAY) {
			List<Object> list = new ArrayList<Object>();
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				list.add(readValue(parser));
			}
			return list;
		} else if (token == JsonToken.VALUE_NUMBER_INT
				|| token == JsonToken.VALUE_NUMBER_FLOAT) {
			return parser.getDoubleValue();
		} else if (token == JsonToken.VALUE_STRING) {
			return parser.getText();
		}
		return null;
	}

	private static Number number(Map<?, ?> map, String key) {
		return (Number) map.get(key);
	}

	private static Envelope envelope(Map<?, ?> map) {
		if (map == null)
			return null;
		return new Envelope(number(map, "xmin").doubleValue(), number(map,
				"ymin").doubleValue(), number(map, "xmax").doubleValue(), number(
				map, "ymax").doubleValue());
	}
}
