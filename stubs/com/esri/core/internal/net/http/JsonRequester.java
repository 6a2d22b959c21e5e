// Stand-in for the mapping SDK's JSON requests, which can't be had here: written from its callers
// (WebMap) and used by the stand-in tasks of the feature and map services.
package com.esri.core.internal.net.http;

import com.esri.core.internal.json.JsonHelper;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests the JSON answer of a REST resource; every request asks for it with f=json.
 */
public class JsonRequester {

	private static final JsonFactory FACTORY = new JsonFactory();

	private static Map<String, String> withFormat(Map<String, String> params) {
		Map<String, String> all = params == null ? new HashMap<String, String>()
				: new HashMap<String, String>(params);
		all.put("f", "json");
		return all;
	}

	/**
	 * GETs the URL with the parameters and returns a parser standing on the answer's first token.
	 */
	public static JsonParser requestJson(String url, Map<String, String> params) throws IOException {
		JsonParser jp = FACTORY.createJsonParser(ContentFetcher.fetchBytes(url, withFormat(params)));
		jp.nextToken();
		return jp;
	}

	/**
	 * GETs (or POSTs as a form) the URL with the parameters and returns the answer as a tree.
	 *
	 * @throws EsriServiceException when the answer is a service error ({"error": {...}})
	 */
	public static JsonNode request(String url, Map<String, String> params, boolean post)
			throws Exception {
		if (!post)
			return tree(requestJson(url, params));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(ContentFetcher.encode(withFormat(params)).getBytes(StandardCharsets.UTF_8));
			out.close();
			return tree(FACTORY.createJsonParser(ContentFetcher.read(connection)));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * POSTs the file as the multipart/form-data part named field, with f=json, and returns the
	 * answer as a tree.
	 */
	public static JsonNode upload(String url, String field, File file) throws Exception {
		String boundary = "----part" + System.nanoTime();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null)
				type = "application/octet-stream";
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n"
					+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
					+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(Files.readAllBytes(file.toPath()));
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			out.close();
			return tree(FACTORY.createJsonParser(ContentFetcher.read(connection)));
		} finally {
			connection.disconnect();
		}
	}

	private static JsonNode tree(JsonParser jp) throws Exception {
		try {
			JsonNode node = JsonHelper.readTree(jp);
			JsonNode error = node.get("error");
			if (error != null)
				throw new EsriServiceException(JsonHelper.readString(error, "message"));
			return node;
		} finally {
			jp.close();
		}
	}
}
