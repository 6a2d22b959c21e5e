/*
 * Performs blocking HTTP calls: doHttpRequest sends form-encoded parameters by POST through
 * HttpURLConnection, or by GET through DefaultHttpClient, and returns the response body as text,
 * while getHTTPImage downloads and decodes a Bitmap, optionally scaled. Failures are logged
 * through Utility, not thrown, and yield an empty string, an error message or a null bitmap. Each
 * method pauses 100 ms before returning, and the bmp field carries getHTTPImage's result between
 * calls.
 */
package com.alrerex.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alrerex.utility.Utility;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkManager {
	private static final String CLASSNAME = "NetworkManager";
	/**
	 * HTTP POST request
	 */
	public static final int POST = 0;

	/**
	 * HTTP GET request
	 */
	public static final int GET = 1;
	Bitmap bmp = null;


	/**
	 * Only requestMethod == POST selects POST; any other value, GET included, takes the GET
	 * branch, where null parameters leave the URL unchanged.
	 */
	public String doHttpRequest(String url, int requestMethod,
			List<NameValuePair> parameters) {

		HttpURLConnection con;
		InputStream is = null;
		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer sbuffer = new StringBuffer();

		try {
			// This agent applies only to the GET branch; the POST branch sets its own User-agent
			// header.
			httpclient.getParams().setParameter("http.useragent", "Android");

			if (requestMethod == POST) {
				// The request object is not used; the POST is sent through HttpURLConnection
				new HttpPost(url);

				try {

					URL requestUrl = new URL(url);

					con = (HttpURLConnection) requestUrl.openConnection();
					// Builds a string such as "<APP_HTTP_USER_AGENT> <APP_VERSION> (<device
					// model>; <device version>; en_US)" from Utility values.
					String userAgent = Utility.APP_HTTP_USER_AGENT +" "+Utility.APP_VERSION+" ("+Utility.getDeviceModel()+"; "+Utility.getDeviceVersion()+"; en_US)";
					Utility.logInfo(CLASSNAME, "doHttpRequest", "userAgent = "+userAgent);
					con.setRequestProperty("User-agent", userAgent);
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setDoInput(true);
					// Bounds only the wait to connect, at 5 seconds; no read timeout is set.
					con.setConnectTimeout(5000);
					con.connect();
					OutputStream out = con.getOutputStream();
					// Parameters become a form body such as a=1&b=2, written as UTF-8 bytes.
					String encodedNamePairValues = URLEncodedUtils.format(
							parameters, "UTF-8");
					byte[] buff = encodedNamePairValues.getBytes("UTF8");
					Utility.logDebug(
							CLASSNAME,
							"HTTP",
							URLEncodedUtils.format(parameters, "UTF-8"));

					out.write(buff);
					out.flush();
					out.close();
					// getResponseCode completes the request; an error status then makes
					// getInputStream throw into the catch below.
					Utility.logDebug(CLASSNAME, "doHttpRequest",
							"response code: " + con.getResponseCode());
					is = con.getInputStream();

				} catch (UnsupportedEncodingException eu) {
					// Either catch leaves is null, so no body is read and an empty string is
					// returned.
					Utility.logError(CLASSNAME, "doHttpRequest-1",
							eu, "Could not encode the nameVaulePairs. URL:"
									+ url + " nameValuePairs:"
									+ parameters.toString());
				} catch (Exception e) {
					Utility.logError(CLASSNAME, "doHttpRequest-1a",
							e, "Could not encode the nameVaulePairs. URL:"
									+ url + " nameValuePairs:"
									+ parameters.toString());
				}

			} else {
				HttpResponse resp;
				HttpGet httpget;

				if (parameters != null) {
					// Appends the encoded pairs after "?", so the path /list with a=1 becomes
					// /list?a=1.
					url += "?"
							+ URLEncodedUtils.format(parameters, "UTF-8");
					Utility.logDebug(
							CLASSNAME,
							"HTTP",
							URLEncodedUtils.format(parameters,
									"UTF-8"));
				}
				httpget = new HttpGet(url);
				resp = httpclient.execute(httpget);

				is = resp.getEntity().getContent();

				// A negative length means the server sent no Content-Length; this is only logged
				// and the body is still read.
				if ((int) resp.getEntity().getContentLength() < 0) {
					Utility.logError(CLASSNAME, "doHttpRequest-2",
							null,
							"Could not encode the nameVaulePairs. URL:" + url
									+ " nameValuePairs:");
				}
			}

			if (is != null) {
				try {

					int BUFFER = 1024;
					int CHUNKSIZE = 8192;
					byte[] buffer = new byte[BUFFER];
					int bytesRead = 0;

					ArrayList<byte[]> vector = null;
					byte[] chunk = null;

					vector = new ArrayList<byte[]>();
					chunk = new byte[CHUNKSIZE];
					// pointer counts the bytes filled in the current chunk and len the room left
					// in it; every chunk added to vector is exactly CHUNKSIZE bytes full.
					int pointer = 0, len = CHUNKSIZE;

					DataInputStream inputStream = new DataInputStream(is);
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						// A read that overflows is split: with pointer 7680 and len 512, a
						// 1024-byte read fills the chunk with 512 bytes, stores it, and starts a
						// new chunk with the other 512, so pointer becomes 512; a read is at most
						// 1024 bytes, so the rest always fits.
						if (bytesRead > len) {
							System.arraycopy(buffer, 0, chunk, pointer, len);
							vector.add(chunk);
							chunk = new byte[CHUNKSIZE];
							pointer = bytesRead - len;
							System.arraycopy(buffer, len, chunk, 0, pointer);
						} else {
							// Just copy it into the chunk.
							System.arraycopy(buffer, 0, chunk, pointer, bytesRead);
							pointer += bytesRead;
						}

						len = CHUNKSIZE - pointer;
					}

					if (inputStream != null) {
						inputStream.close();
					}

					// Full chunks plus the partial last one, e.g. 2 chunks and pointer 300 give
					// 16684 bytes.
					int remainingByteSize = pointer;
					int vectorSize = vector.size() * CHUNKSIZE;
					int totalByteSize = remainingByteSize + vectorSize;

					byte[] body = new byte[totalByteSize];
					int offset = 0;
					for (byte[] item : vector) {
						System.arraycopy(item, 0, body, offset, CHUNKSIZE);
						offset += CHUNKSIZE;

					}

					// add the last set of bytes to body array
					System.arraycopy(chunk, 0, body, offset, remainingByteSize);

					// Bytes are decoded with the platform default charset, not any charset the
					// response declares.
					sbuffer.append(new String(body));

					is.close();
				} catch (ClientProtocolException e) {
					// This message is returned in place of the body, as a plain string.
					sbuffer.append("Http protocol error occured.");
					Utility.logError(CLASSNAME, "doHttpRequest-3", e,
							"Http protocol error occured. URL:" + url
									+ " nameValuePairs:" + parameters.toString());
				} catch (IllegalStateException e) {
					sbuffer.append("Could not get a HTTP response from the server.");
					Utility.logError(CLASSNAME, "doHttpRequest-4", e,
							"Could not get a HTTP response from the server. URL:"
									+ url + " nameValuePairs:"
									+ parameters.toString());
				} catch (IOException e) {
					sbuffer.append("Could not establish a HTTP connection to the server or could not get a response properly from the server.");
					Utility
							.logError(
									CLASSNAME,
									"doHttpRequest-5",
									e,
									"Could not establish a HTTP connection to the server or could not get a response properly from the server. URL:"
											+ url
											+ " nameValuePairs:"
											+ parameters.toString());
				} catch (Exception e) {
					sbuffer.append("Could not establish a HTTP connection to the server or could not get a response properly from the server.");
					Utility
							.logError(
									CLASSNAME,
									"doHttpRequest-5a",
									e,
									"Could not establish a HTTP connection to the server or could not get a response properly from the server. URL:"
											+ url
											+ " nameValuePairs:"
											+ parameters.toString());
				}
			}

		} catch (Exception ex) {
			// Errors outside the read, such as a failed GET connection, land here and leave
			// sbuffer empty.
			String pairs = "";
			if (parameters != null) {
				pairs = parameters.toString();
			}
			Utility
					.logError(
							CLASSNAME,
							"doHttpRequest-6",
							ex,
							"URL:"
									+ url
									+ " nameValuePairs:"
									+ pairs);
		} finally {
			try {
				Thread.sleep(100);

			} catch (Exception ye) {
			}
		}

		return sbuffer.toString();
	}


	/**
	 * Returns the image at its own size unless width and height are both positive; failure to open
	 * the URL or connection gives null.
	 */
	public Bitmap getHTTPImage(String imageUrl, int width, int height) {
		URL myURL = null;
		InputStream in = null;
		URLConnection conn = null;
		// Reset so a failed call returns null rather than the previous call's image.
		bmp = null;
		try {

			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			try {
				Thread.sleep(100);
				myURL = new URL(imageUrl);
			} catch (MalformedURLException e) {
				// A bad URL leaves myURL null, so openConnection below throws and the outer catch
				// returns null.
				Utility.logError(CLASSNAME,
						"getHTTPImage-1", e, "URL:" + imageUrl);
			}

			try {
				conn = myURL.openConnection();
			} catch (IOException e) {
				Utility.logError(CLASSNAME,
						"getHTTPImage-2", e, "URL:" + imageUrl);
			}

			try {
				in = conn.getInputStream();
			} catch (IOException e) {
				Utility.logError(CLASSNAME,
						"getHTTPImage-3", e, "URL:" + imageUrl);
			}


			BitmapFactory.Options opt = new BitmapFactory.Options();

			// inPurgeable is set through reflection
			try {

				// getField throws when the runtime lacks this field; that is logged and decoding
				// uses default options.
				Field fld = BitmapFactory.Options.class.getField("inPurgeable");

				if (fld != null) {

					fld.setBoolean(opt, true);

				}

			} catch (Exception e){

				Utility.logError(CLASSNAME, "", e, "");

			}

			bmp = BitmapFactory.decodeStream(in, null, opt);

			// Scales to exactly width by height without filtering, so aspect ratio is not kept:
			// 400x200 asked as 100x100 is squashed.
			if (width > 0 && height > 0) {
				bmp = Bitmap.createScaledBitmap(bmp, width, height,
						false);
			}
		} catch (Exception e) {
			// If scaling throws, bmp still holds the unscaled decode, and that is returned.
			Utility.logError(CLASSNAME,
					"getHTTPImage-4", e, "URL:" + imageUrl);
			Utility.logError(CLASSNAME, "", e, "");

		} finally {

			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception eclose) {
			}
			try {
				Thread.sleep(100);
			} catch (Exception ee) {
			}
		}

		return bmp;
	}

}
