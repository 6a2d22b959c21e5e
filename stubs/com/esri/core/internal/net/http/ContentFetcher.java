// Stand-in for the mapping SDK's content download, which can't be had here: written from its
// callers (Item and User thumbnails).
package com.esri.core.internal.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Downloads the bytes of a URL with GET.
 */
public class ContentFetcher {

	/**
	 * @param params query parameters, or null
	 * @throws IOException when the request fails or the answer is not 200 OK
	 */
	public static byte[] fetchBytes(String url, Map<String, String> params) throws IOException {
		String query = encode(params);
		HttpURLConnection connection = (HttpURLConnection) new URL(query.isEmpty() ? url
				: url + (url.contains("?") ? "&" : "?") + query).openConnection();
		try {
			return read(connection);
		} finally {
			connection.disconnect();
		}
	}

	static byte[] read(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + code + " for " + connection.getURL());
		InputStream in = connection.getInputStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * @return the parameters as an application/x-www-form-urlencoded string ("" for none)
	 */
	static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() == null)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		return sb.toString();
	}
}
