package com.esri.core.symbol;

import android.graphics.Canvas;

import com.esri.core.internal.json.JsonHelper;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * This is the base class for marker symbols, which are drawn at a point.
 */
public abstract class MarkerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	float offsetX;
	float offsetY;
	float width;
	float height;

	/**
	 * Each missing key leaves its field at 0, because the default passed is the field's current
	 * value.
	 */
	public MarkerSymbol(JsonNode node) {
		this.offsetX = JsonHelper.readFloat(node, "xoffset", this.offsetX);
		this.offsetY = JsonHelper.readFloat(node, "yoffset", this.offsetY);
		this.width = JsonHelper.readFloat(node, "width", this.width);
		this.height = JsonHelper.readFloat(node, "height", this.height);
	}

	public MarkerSymbol() {
	}

	/**
	 * Gets the symbol width.
	 * 
	 * @return width
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Sets the symbol width.
	 * 
	 * @param width
	 */
	protected void setWidth(float width) {
		// Protected so that subclasses can keep width and height in step with their own size data.
		this.width = width;
	}

	/**
	 * Gets the symbol height.
	 * 
	 * @return height
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Sets the symbol height.
	 * 
	 * @param height
	 */
	protected void setHeight(float height) {
		this.height = height;
	}

	/**
	 * Gets the x-offset from the center of the symbol anchor point.
	 * 
	 * @return offsetX
	 */
	public float getOffsetX() {
		return offsetX;
	}

	/**
	 * Sets the x-offset from the center of the symbol anchor point.
	 * 
	 * @param offsetX
	 */
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * Gets the y-offset from the center of the symbol anchor point.
	 * 
	 * @return offsetY
	 */
	public float getOffsetY() {
		return offsetY;
	}

	/**
	 * Sets the y-offset from the center of the symbol anchor point.
	 * 
	 * @param offsetY
	 */
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * Writes fields only, with no braces. Subclasses call it inside their own object after writing
	 * "type".
	 */
	void writeFields(JsonGenerator jsonGen) throws Exception {
		JsonHelper.writeFloat(jsonGen, "xoffset", this.offsetX);

		JsonHelper.writeFloat(jsonGen, "yoffset", this.offsetY);

		JsonHelper.writeFloat(jsonGen, "width", this.width);

		JsonHelper.writeFloat(jsonGen, "height", this.height);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// floatToIntBits treats NaN as equal to itself and separates 0.0f from -0.0f, matching
		// equals.
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(width);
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
		MarkerSymbol other = (MarkerSymbol) obj;
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
			return false;
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
			return false;
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
			return false;
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
			return false;
		return true;
	}

	/**
	 * The shown implementations draw the marker centered on (x, y).
	 */
	public abstract void drawAt(float x, float y, Canvas canvas);
}
