package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.json.JsonHelper;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * This is the base class for line symbols, which have a color and a width.
 */
public abstract class LineSymbol implements PaintSymbol {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Default is opaque green. Width starts at 0 unless set or read from JSON.
	 */
	int color = Color.argb(255, 0, 255, 0);
	int width;
	/**
	 * antiAlias is neither read from nor written to JSON, so a symbol read from JSON always has
	 * true. It still takes part in equals and hashCode.
	 */
	boolean antiAlias = true;

	public LineSymbol() {

	}

	/**
	 * A missing "color" or "width" key keeps the field's current value as the default.
	 */
	public LineSymbol(JsonNode node) throws Exception {
		this.color = JsonHelper.readColor(node, "color", this.color);
		this.width = JsonHelper.readInt(
				node, "width", this.width);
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
	 * Gets the width for the symbol.
	 * 
	 * @return width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the width for the symbol.
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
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
		// Replaces the top 8 bits and keeps RGB. For example, alpha 255 on 0x0000FF00 gives
		// 0xFF00FF00.
		this.color = ((alpha << 24) | (this.color & 0x00FFFFFF));
	}

	/**
	 * Returns true if anti-aliasing is enabled and false if anti-aliasing is
	 * disabled.
	 * 
	 */
	public boolean isAntiAlias() {
		return antiAlias;
	}

	/**
	 * Sets whether anti-aliasing is enabled or not.
	 * 
	 * @param antiAlias
	 */
	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
	}

	void writeFields(JsonGenerator jsonGen) throws Exception {
		JsonHelper.writeColor(jsonGen, "color", this.color);

		JsonHelper.writeInt(jsonGen, "width", this.width);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (antiAlias ? 1231 : 1237);
		result = prime * result + color;
		result = prime * result + width;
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
		LineSymbol other = (LineSymbol) obj;
		if (antiAlias != other.antiAlias)
			return false;
		if (color != other.color)
			return false;
		if (width != other.width)
			return false;
		return true;
	}


}
