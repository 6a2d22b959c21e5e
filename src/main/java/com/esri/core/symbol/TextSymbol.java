package com.esri.core.symbol;

import android.graphics.Paint;

import com.esri.core.internal.json.JsonHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <code>TextSymbol</code> is a symbol with only text.
 * 
 */

public class TextSymbol implements PaintSymbol {

	public static final String TYPE = "esriTS";
	
	private static final long serialVersionUID = 1L;
	
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;
	private float size = 8.0f;
	private String text = null;
	private Paint.Align align = Paint.Align.LEFT;
	/**
	 * Defaults to 0, which is fully transparent. The JSON constructor keeps 0 when "color" is
	 * absent.
	 */
	private int color;

	/**
	 * Offsets stay 0 and align stays LEFT.
	 */
	public TextSymbol(float size, String text, int color){
		super();
		this.size = size;
		this.text = text;
		this.color = color;
	}
	
	/**
	 * A null node leaves every default in place: size 8, null text, align LEFT.
	 */
	public TextSymbol(JsonNode node) {
		if (node != null) {
			this.offsetX = JsonHelper.readFloat(node, "xoffset", this.offsetX);
			this.offsetY = JsonHelper.readFloat(node, "yoffset", this.offsetY);

			// The size comes from the "font" node, with the current 8 as the default.
			this.size = JsonHelper.readFont(node, "font", this.size);

			// Text is never read from JSON, so it is "" after this constructor, but null when the
			// node is null. equals treats "" and null as different.
			this.text = "";

			this.color = JsonHelper.readColor(node, "color", this.color);

			// The key is named vertical but maps to a horizontal Paint.Align. Anything other than
			// left or right, including a missing key, becomes CENTER, unlike the LEFT field
			// default.
			String alignment = JsonHelper.readString(node, "verticalAlignment");
			if ("left".equalsIgnoreCase(alignment)) {
				this.align = Paint.Align.LEFT;
			} else if ("right".equalsIgnoreCase(alignment)) {
				this.align = Paint.Align.RIGHT;
			} else {
				this.align = Paint.Align.CENTER;
			}
		}
	}

	/**
	 * Gets the x-offset from the center of the text symbol anchor.
	 * 
	 * @return offsetX
	 */
	public float getOffsetX() {
		return offsetX;
	}

	/**
	 * Sets the x-offset from the center of the text symbol anchor.
	 * 
	 * @param offsetX
	 */
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * Gets the y-offset from the center of the text symbol anchor.
	 * 
	 * @return offsetY
	 */
	public float getOffsetY() {
		return offsetY;
	}

	/**
	 * Sets the y-offset from the center of the text symbol anchor.
	 * 
	 * @param offsetY
	 */
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * Gets the text for the text symbol.
	 * 
	 * @return text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text for the text symbol.
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Gets the color for the text symbol.
	 * 
	 * @return color
	 */
	public int getColor() {
		return color;
	}
	
	/**
	 * Sets the color for the text symbol.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Gets the text symbol size.
	 * 
	 * @return size
	 */
	public float getSize() {
		return size;
	}

	/**
	 * Sets the text symbol size.
	 * 
	 * @param size
	 */
	public void setSize(float size) {
		this.size = size;
	}

	/**
	 * Gets the text symbol align.
	 * 
	 * @return align
	 */
	public Paint.Align getAlign() {
		return align;
	}

	/**
	 * Sets the text symbol align.
	 * 
	 * @param align
	 */
	public void setAlign(Paint.Align align) {
		this.align = align;
	}

	/**
	 * Only size, color and align are set; offsets and text are not applied to the Paint.
	 */
	@Override
	public Paint toPaint(Paint paint) {
		if(paint == null){
			paint = new Paint();
		}
		
		paint.setTextSize(this.size);
		paint.setColor(this.color);
		paint.setTextAlign(this.align);
		
		return paint;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonHelper.createGenerator(writer);
		jsonGen.writeStartObject();

		JsonHelper.writeString(jsonGen, "type", TYPE);

		JsonHelper.writeFloat(jsonGen, "xoffset", this.offsetX);

		JsonHelper.writeFloat(jsonGen, "yoffset", this.offsetY);

		// Text is not written, so it comes back as "" when read again.
		JsonHelper.writeFont(jsonGen, "font", this.size);

		JsonHelper.writeColor(jsonGen, "color", this.color);

		// align must be non-null, or the switch throws. The lowercase strings written here match
		// the case-insensitive read in the JSON constructor.
		switch (this.align) {
		case LEFT:
			JsonHelper.writeString(jsonGen, "verticalAlignment", "left");
			break;
		case RIGHT:
			JsonHelper.writeString(jsonGen, "verticalAlignment", "right");
			break;
		case CENTER:
			JsonHelper.writeString(jsonGen, "verticalAlignment", "center");
			break;
		default:
			break;
		}

		jsonGen.writeEndObject();
		jsonGen.close();

		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same six fields that equals compares, so equal symbols always hash alike.
		result = prime * result + ((align == null) ? 0 : align.hashCode());
		result = prime * result + color;
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(size);
		result = prime * result + ((text == null) ? 0 : text.hashCode());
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
		TextSymbol other = (TextSymbol) obj;
		if (align != other.align)
			return false;
		if (color != other.color)
			return false;
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
			return false;
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
			return false;
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}
}
