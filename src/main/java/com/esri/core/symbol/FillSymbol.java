package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.json.JsonHelper;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * This is the base class for fill symbols, which have a fill color and an
 * outline.
 */
public abstract class FillSymbol implements PaintSymbol {

	private static final long serialVersionUID = 1L;
	/**
	 * Default fill is red at alpha 100 of 255; the JSON constructor keeps it when "color" is
	 * absent.
	 */
	int color = Color.argb(100, 255, 0, 0);
	/**
	 * Default outline is black with width 1. The JSON constructor replaces it only when an
	 * "outline" node is present. The setter may set null, and writeFields and equals both allow
	 * for that.
	 */
	LineSymbol outline = new SimpleLineSymbol(Color.BLACK, 1);

	public FillSymbol() {

	}

	public FillSymbol(JsonNode node) throws Exception {
		this.color = JsonHelper.readColor(node, "color", this.color);

		
		JsonNode symbolNode = node.get("outline");
		if (symbolNode != null) {
			this.outline = new SimpleLineSymbol(symbolNode);
		}

	}

	/**
	 * Gets the RGB (including alpha) color for the symbol.
	 * 
	 * @return color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the RGB (including alpha) color for the symbol.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * Gets the alpha color value for the symbol.
	 * 
	 * @return alpha
	 */
	public int getAlpha() {
		return Color.alpha(this.color);
	}

	/**
	 * Sets the alpha value for the symbol.
	 * 
	 * @param alpha
	 */
	public void setAlpha(int alpha) {
		// Replaces the top 8 bits and keeps RGB. For example, alpha 128 on 0x64FF0000 gives
		// 0x80FF0000.
		this.color = ((alpha << 24) | (this.color & 0x00FFFFFF));
	}

	/**
	 * Gets the outline of the symbol.
	 * 
	 * @return outline
	 */
	public LineSymbol getOutline() {
		return outline;
	}

	/**
	 * Sets the outline of the symbol.
	 * 
	 * @param outline
	 * @see LineSymbol
	 */
	public void setOutline(LineSymbol outline) {
		this.outline = outline;
	}

	void writeFields(JsonGenerator jsonGen) throws Exception {
		JsonHelper.writeColor(jsonGen, "color", this.color);

		// outline
		if (this.outline != null) {
			jsonGen.writeFieldName("outline");
			// The outline is inserted as raw JSON text from its own toJson, so the separator
			// between name and value is written by hand.
			jsonGen.writeRaw(':');
			jsonGen.writeRaw(this.outline.toJson());
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + color;
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FillSymbol other = (FillSymbol) obj;
		if (color != other.color)
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		return true;
	}
}
