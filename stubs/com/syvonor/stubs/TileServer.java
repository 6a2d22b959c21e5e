// Stand-in for the city's tiled map service, which can't be had here: serves on
// http://127.0.0.1:18932/rest/services/City/MapServer the service description (?f=json) and the
// tiles /tile/{level}/{row}/{col}, each a PNG computed from its level, row and column.
package com.syvonor.stubs;

import static com.syvonor.stubs.Http.send;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A tiled map service in WGS84 (wkid 4326): tile origin -180/90, 256-pixel tiles, levels 0 to
 * LEVELS - 1 whose resolution halves from 0.703125 degrees per pixel (two tiles span the world at
 * level 0).
 */
public class TileServer {
	public static final int PORT = 18932;
	public static final String PATH = "/rest/services/City/MapServer";
	static final int TILE_SIZE = 256;
	static final int LEVELS = 18;
	static final double RESOLUTION_0 = 0.703125;
	private static final Pattern TILE = Pattern.compile(PATH
			+ "/tile/(\\d+)/(\\d+)/(\\d+)");

	/**
	 * Marks the server as started for the whole JVM: test sandboxes load their own copy of this
	 * class, so a static field alone would not tell them the port is already served.
	 */
	private static final String STARTED = "com.syvonor.stubs.TileServer.started";

	/** Starts the server once per JVM; later calls do nothing. */
	public static void start() {
		synchronized (System.class) {
			if (System.getProperty(STARTED) != null)
				return;
			listen();
			System.setProperty(STARTED, "true");
		}
	}

	private static void listen() {
		try {
			Http.start(PORT, "tile-server", TileServer::handle);
		} catch (IOException e) {
			throw new IllegalStateException("Tile server cannot listen on " + PORT, e);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher tile = TILE.matcher(path);
		// The query string is never read, so the description comes back as JSON with or without
		// ?f=json; a REST map service of this kind answers in HTML when f=json is missing.
		if (path.equals(PATH)) {
			send(exchange, 200, "application/json", description().getBytes("UTF-8"));
		} else if (tile.matches() && Integer.parseInt(tile.group(1)) < LEVELS) {
			send(exchange, 200, "image/png", tile(Integer.parseInt(tile.group(1)),
					Integer.parseInt(tile.group(2)), Integer.parseInt(tile.group(3))));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	static String description() {
		StringBuilder lods = new StringBuilder();
		for (int level = 0; level < LEVELS; level++) {
			lods.append(level == 0 ? "" : ",").append("{\"level\":").append(level)
					.append(",\"resolution\":").append(RESOLUTION_0 / (1 << level))
					.append('}');
		}
		String sr = "\"spatialReference\":{\"wkid\":4326}";
		return "{\"serviceDescription\":\"City\"," + sr + ",\"singleFusedMapCache\":true,"
				+ "\"tileInfo\":{\"rows\":" + TILE_SIZE + ",\"cols\":" + TILE_SIZE
				+ ",\"format\":\"PNG\",\"origin\":{\"x\":-180,\"y\":90}," + sr
				+ ",\"lods\":[" + lods + "]},"
				+ "\"initialExtent\":" + Http.envelope(Http.CITY) + ","
				+ "\"fullExtent\":{\"xmin\":-180,\"ymin\":-90,\"xmax\":180,\"ymax\":90," + sr
				+ "}}";
	}

	/**
	 * A tile coloured by its level, lighter or darker by the parity of row + column, with a dark
	 * line along its top and left edges so the tile grid shows.
	 */
	static byte[] tile(int level, int row, int col) throws IOException {
		float hue = (level * 0.13f) % 1f;
		float brightness = (row + col) % 2 == 0 ? 0.95f : 0.85f;
		int fill = java.awt.Color.HSBtoRGB(hue, 0.3f, brightness);
		int line = java.awt.Color.HSBtoRGB(hue, 0.6f, 0.4f);
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE,
				BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < TILE_SIZE; y++) {
			for (int x = 0; x < TILE_SIZE; x++) {
				image.setRGB(x, y, x == 0 || y == 0 ? line : fill);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
