/*
 * Draws lines of a set colour and width. The JSON constructor relies on LineSymbol to read color
 * and width, toPaint turns the state, including anti-aliasing, into a STROKE-style Paint, and
 * toJson writes the type key and the LineSymbol fields. FillSymbol uses this class for its default
 * outline and builds it from an "outline" node.
 */
package com.esri.core.symbol;

import android.graphics.Paint;

import com.esri.core.internal.json.JsonHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <code>SimpleLineSymbol</code> is a simple line symbol with a color and
 * width.
 * 
 * 
 */
public class SimpleLineSymbol extends LineSymbol {

	public static final String TYPE = "esriSLS";

	private static final long serialVersionUID = 1L;

	public SimpleLineSymbol(JsonNode node) throws Exception {
		super(node);
	}

	/**
	 * Creates a new SimpleLineSymbol instance with the specified color and
	 * width.
	 * 
	 * @param color
	 * @param width
	 */
	public SimpleLineSymbol(int color, int width) {
		this.setColor(color);
		this.setWidth(width);
	}

	@Override
	public Paint toPaint(Paint paint) {
		if (paint == null) {
			paint = new Paint();
		}
		paint.setColor(this.getColor());
		// The int width becomes the stroke width in pixels; a width of 0 gives Android's one-pixel
		// hairline stroke.
		paint.setStrokeWidth(this.getWidth());
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(this.getAlpha());
		paint.setAntiAlias(this.isAntiAlias());
		return paint;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonHelper.createGenerator(writer);
		jsonGen.writeStartObject();

		JsonHelper.writeString(jsonGen, "type", TYPE);

		// antiAlias is not written, so a symbol read back from this JSON has anti-aliasing on, the
		// LineSymbol default.
		super.writeFields(jsonGen);

		jsonGen.writeEndObject();
		jsonGen.close();

		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 32;
		int result = super.hashCode() + prime;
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
		return true;
	}

}
