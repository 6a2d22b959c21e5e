/*
 * Fills an area with one solid colour. The JSON constructor leaves colour and outline parsing to
 * FillSymbol, toPaint turns the colour into a FILL-style Paint, and toJson writes the type key
 * followed by the FillSymbol fields.
 */
package com.esri.core.symbol;

import android.graphics.Paint;

import com.esri.core.internal.json.JsonHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <code>SimpleFillSymbol</code> is a fill symbol with a simple solid color
 * fill and an outline.
 * 
 */
public class SimpleFillSymbol extends FillSymbol {

	public static final String TYPE = "esriSFS";
	
	private static final long serialVersionUID = 1L;

	public SimpleFillSymbol(JsonNode node) throws Exception {
		super(node);
	}

	public SimpleFillSymbol(int color) {
		this.setColor(color);
	}

	@Override
	public Paint toPaint(Paint paint) {
		// A null argument gets a new Paint; otherwise the caller's Paint is changed and returned.
		if (paint == null) {
			paint = new Paint();
		}

		paint.setColor(this.getColor());

		paint.setStyle(Paint.Style.FILL);

		// The outline is not applied to this Paint; only the fill colour and its alpha are set.
		paint.setAlpha(this.getAlpha());

		return paint;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonHelper.createGenerator(writer);
		jsonGen.writeStartObject();

		JsonHelper.writeString(jsonGen, "type", TYPE);

		super.writeFields(jsonGen);

		jsonGen.writeEndObject();
		jsonGen.close();

		return writer.toString();
	}

	@Override
	public int hashCode() {
		// Adds 32 to the FillSymbol hash instead of multiplying by it.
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
