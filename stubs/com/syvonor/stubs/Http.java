// Part of the server stand-ins (ReportServer, TileServer, PortalServer): their shared HTTP start and
// answers, and the city's area.
package com.syvonor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

class Http {
	/** The city's area around 37.7749 / -122.4194: xmin, ymin, xmax, ymax in WGS84 degrees. */
	static final double[] CITY = { -122.52, 37.70, -122.35, 37.83 };

	/**
	 * Starts a server on the loopback port (0 for a free one) that hands every request to the
	 * handler on daemon threads of the given name.
	 */
	static HttpServer start(int port, String name, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	/** @return the JSON envelope of an {xmin, ymin, xmax, ymax} box in WGS84 */
	static String envelope(double[] box) {
		return "{\"xmin\":" + box[0] + ",\"ymin\":" + box[1] + ",\"xmax\":" + box[2] + ",\"ymax\":" + box[3]
				+ ",\"spatialReference\":{\"wkid\":4326}}";
	}

	static void json(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
