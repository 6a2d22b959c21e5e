/*
 * Represents a marker drawn from an image, which comes from a Drawable, from an image fetched from
 * a URL string, or from a JSON node whose optional base64 "imageData" is decoded into the
 * Drawable. Each path sets halfWidth and halfHeight, and drawAt uses them to centre the image
 * bounds on the given point. toJson writes the type, the MarkerSymbol fields, the url and, for a
 * BitmapDrawable, the bitmap re-encoded as base64 PNG, in the keys the JSON constructor reads.
 */
package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.esri.android.codec.Base64DecoderStream;
import com.esri.android.codec.Base64EncoderStream;
import com.esri.core.internal.json.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <code>PictureMarkerSymbol</code> is a symbol that is defined by an image.
 * 
 */
public class PictureMarkerSymbol extends MarkerSymbol {

	public static final String TYPE = "esriPMS";
	private static final long serialVersionUID = 1L;
	String url = null;
	float halfWidth = 0;
	float halfHeight = 0;

	/**
	 * Marked transient, so Java serialization leaves the image out while url and the size fields
	 * are kept.
	 */
	transient Drawable drawable = null;

	/**
	 * Creates the PictureMarkerSymbol using a Drawable.
	 * 
	 * @param drawable
	 */
	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
		// The intrinsic sizes are ints, so halving truncates: a 25-pixel-wide image gives
		// halfWidth 12 and a stored width of 24.
		halfWidth = drawable.getIntrinsicWidth() / 2;
		halfHeight = drawable.getIntrinsicHeight() / 2;
		this.setWidth(halfWidth * 2);
		this.setHeight(halfHeight * 2);
	}

	/**
	 * Creates the PictureMarkerSymbol using a URL string.
	 * 
	 * @param url
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public PictureMarkerSymbol(String url) throws MalformedURLException,
	IOException {
		this.url = url;
		// A null url leaves the drawable null and the sizes zero, since loadFromUrl skips it.
		loadFromUrl(url);
	}

	public PictureMarkerSymbol(JsonNode node) throws Exception {
		super(node);

		// Here the halves come from the width and height just read by the MarkerSymbol
		// constructor, not from the decoded image.
		this.halfWidth = this.width / 2;
		this.halfHeight = this.height / 2;

		this.url = JsonHelper.readString(node, "url");

		// Create drawable from the encoded image data
		byte[] imageData = JsonHelper.readBytes(node, "imageData");
		// Without imageData the drawable stays null even when a url is present, because this
		// constructor never fetches the url.
		if (imageData != null) {
			ByteArrayInputStream inStream = new ByteArrayInputStream(imageData);
			// Decodes base64 as the bytes are read, so createFromStream receives the raw image
			// bytes.
			InputStream base64InStream = new Base64DecoderStream(
					inStream, 0);
			this.drawable = Drawable.createFromStream(base64InStream,
					(this.url == null) ? "PMS" + System.nanoTime() : this.url);
			inStream.close();
		}
	}

	private void loadFromUrl(String url) throws MalformedURLException,
	IOException {
		if (url != null) {
			URL imageUrl = new URL(url);
			InputStream in = imageUrl.openStream();
			try {
				drawable = Drawable.createFromStream(in, imageUrl.getFile());
			} finally {
				in.close();
			}
			halfWidth = drawable.getIntrinsicWidth() / 2;
			halfHeight = drawable.getIntrinsicHeight() / 2;
			this.setWidth(halfWidth * 2);
			this.setHeight(halfHeight * 2);
		}
	}

	/**
	 * Gets the Picture Marker Symbol image.
	 * 
	 * @return drawable
	 */
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public void drawAt(float x, float y, Canvas canvas) {
		// The bounds are the point minus and plus the halves, truncated to int: at x 10.7 with
		// halfWidth 12 the left edge is (int) -1.3, which is -1, and the right edge is (int) 22.7,
		// which is 22.
		drawable.setBounds((int) (x - halfWidth), (int) (y - halfHeight),
				(int) (x + halfWidth), (int) (y + halfHeight));
		drawable.draw(canvas);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Float.floatToIntBits(halfHeight);
		result = prime * result + Float.floatToIntBits(halfWidth);
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PictureMarkerSymbol other = (PictureMarkerSymbol) obj;
		if (Float.floatToIntBits(halfHeight) != Float
				.floatToIntBits(other.halfHeight))
			return false;
		if (Float.floatToIntBits(halfWidth) != Float
				.floatToIntBits(other.halfWidth))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonHelper.createGenerator(writer);
		jsonGen.writeStartObject();

		JsonHelper.writeString(jsonGen, "type", TYPE);

		super.writeFields(jsonGen);

		if (this.url != null) {
			JsonHelper.writeString(jsonGen, "url", this.url);
		}

		// Only a BitmapDrawable exposes a bitmap to re-encode, so other drawables are written
		// without imageData.
		if (this.drawable != null && this.drawable instanceof BitmapDrawable) {

			Bitmap bitmap = ((BitmapDrawable) this.drawable).getBitmap();
			if (bitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStream base64OutStream = new Base64EncoderStream(baos, 0);
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, base64OutStream);
				base64OutStream.flush();
				baos.flush();

				byte[] imageData = baos.toByteArray();
				JsonHelper.writeBytes(jsonGen, "imageData", imageData);

				baos.close();
				base64OutStream.close();
			}
		}

		jsonGen.writeEndObject();
		// Closing the generator flushes it into the StringWriter, so toString must come after.
		jsonGen.close();

		return writer.toString();
	}

}
