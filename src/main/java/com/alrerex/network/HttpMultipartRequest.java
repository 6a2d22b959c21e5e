/*
 * Builds a multipart/form-data body by hand and sends it over HttpURLConnection. The constructor
 * only stores the parts. send writes every text part, then the file part's header, then the bytes
 * copied from the stream, then the closing boundary. It reads the response only after the whole
 * body has been written and the output closed.
 */
package com.alrerex.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * One multipart/form-data POST: a text part per entry of params and one file part whose bytes
 * are streamed from fileData. The caller closes fileData.
 */
public class HttpMultipartRequest {
	private final String url;
	private final Hashtable<String, String> params;
	private final String fileField;
	private final String fileName;
	private final String contentType;
	private final InputStream fileData;
	/**
	 * The boundary is four dashes followed by the 32 hex digits of a random UUID with its dashes
	 * removed, so the line is unlikely to appear inside the file's bytes. Each part starts with
	 * two more dashes in front of it.
	 */
	private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

	public HttpMultipartRequest(String url, Hashtable<String, String> params, String fileField, String fileName,
			String contentType, InputStream fileData) {
		this.url = url;
		this.params = params;
		this.fileField = fileField;
		this.fileName = fileName;
		this.contentType = contentType;
		this.fileData = fileData;
	}

	/**
	 * Posts to the URL as given and returns the response body. Throws on a connection failure or
	 * an error status.
	 */
	public String send() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// Chunked mode with 0 takes the default chunk size, so the body length need not be
			// known beforehand and the file is never held whole in memory.
			con.setChunkedStreamingMode(0);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			OutputStream out = con.getOutputStream();
			for (Map.Entry<String, String> param : params.entrySet()) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + param.getValue() + "\r\n");
			}
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = fileData.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The CRLF ends the file bytes; the boundary followed by two dashes closes the body.
			write(out, "\r\n--" + boundary + "--\r\n");
			out.close();

			// Reading the response waits for the server's answer. HttpURLConnection throws here on
			// a status of 400 or more, and the exception leaves through the finally.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	private static void write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes("UTF-8"));
	}
}
