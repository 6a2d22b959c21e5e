package com.esri.core.symbol;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.esri.core.internal.json.JsonHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <code>SimpleMarkerSymbol</code> is a simple marker symbol.
 * The symbol is represented by a color, size, and style.
 * 
 * 
 * 
 */
public class SimpleMarkerSymbol extends MarkerSymbol {
	
	public static final String TYPE = "esriSMS";
	
	/**
     * Indicates different styles that a simple marker can have.
     */
    public enum STYLE{
        /**
         * A Point symbol drawn as a circle.
         */
        CIRCLE("esriSMSCircle"),

        /**
         * A Point symbol drawn as a plus (+) sign.
         */
        CROSS("esriSMSCross"),

        /**
         * A Point symbol drawn as a diamond.
         */
        DIAMOND("esriSMSDiamond"),

        /**
         * A Point symbol drawn as a square.
         */
        SQUARE("esriSMSSquare"),

        /**
         * A Point symbol drawn as a big (x).
         */
        X("esriSMSX");
        
        String value;

		private STYLE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Exact, case-sensitive match against the JSON values. Null or unknown input returns null.
		 */
		public static STYLE fromString(String value) {
			STYLE result = null;

			if (CIRCLE.value.equals(value))
				result = CIRCLE;
			else if (CROSS.value.equals(value))
				result = CROSS;
			else if (DIAMOND.value.equals(value))
				result = DIAMOND;
			else if (SQUARE.value.equals(value))
				result = SQUARE;
			else if (X.value.equals(value))
				result = X;

			return result;
		}
		
		@Override
		public String toString() {
			// Returns the JSON value, such as "esriSMSCircle", not the constant name; use name()
			// for that.
			return value;
		}
    }

    private static final long serialVersionUID = 1L;

	/**
	 * This class's own color, read and written under the JSON key "color".
	 */
	private int color = Color.argb(255, 255, 0, 0);
	/**
	 * Kept apart from the base width and height; only setSize keeps them in step.
	 */
	private float size;
	private STYLE style = STYLE.CIRCLE;
	
    /**
     * Constructs a new <code>SimpleMarkerSymbol</code>.
     * 
     * @param color Color of the symbol to be created.
     * @param size Size of the symbol to be created.
     * @param style	Style of the symbol to be created.
     */
    public SimpleMarkerSymbol(int color, int size, STYLE style){
		// The base width and height stay 0 here, since size is not copied into them.
		super();
		this.color = color;
		this.size = size;
		this.style = style;
	}

	public SimpleMarkerSymbol(JsonNode node) throws Exception {
		super(node);
		this.color = JsonHelper.readColor(node, "color", this.color);
		// Read as an int, so a fractional size is dropped, and a missing key gives 0. The base
		// constructor has already read width and height.
		this.size = JsonHelper.readInt(node, "size", (int) this.size);
		String styleName = JsonHelper.readString(node, "style");
		// A missing or unknown style string leaves the circle.
		if (STYLE.fromString(styleName) != null) {
			this.style = STYLE.fromString(styleName);
		}
	}

	/**
	 * Gets the symbol color.
	 * 
	 * @return color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the symbol color.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Gets the symbol size.
	 * 
	 * @return size
	 */
	public float getSize() {
		return size;
	}

	/**
	 * Sets the symbol size.
	 * 
	 * @param size
	 */
	public void setSize(float size) {
		this.size = size;
		this.setWidth(size);
		this.setHeight(size);
	}

	/**
	 * Gets the symbol style.
	 * 
	 * @return style
	 */
	public STYLE getStyle() {
		return style;
	}

	/**
	 * Sets the symbol style.
	 * 
	 * @param style
	 */
	public void setStyle(STYLE style) {
		this.style = style;
	}

	@Override
	public void drawAt(float x, float y, Canvas canvas) {
		Paint fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(this.getColor());
		// Truncated half size: size 9 gives 4, so shapes span 8 pixels. A size below 2 gives 0.
		final int halfWidth = (int) (this.getSize() / 2);
		// style must be non-null; a switch on a null enum throws NullPointerException.
		switch (style) {
		case X:
			// X and CROSS are drawn as 2-pixel lines. The other shapes fill with the default Paint
			// style.
			fillPaint.setStrokeWidth(2);
			canvas.drawLine(x - halfWidth, y + halfWidth, x + halfWidth, y
					- halfWidth, fillPaint);
			canvas.drawLine(x - halfWidth, y - halfWidth, x + halfWidth, y
					+ halfWidth, fillPaint);
			break;
		case CROSS:
			fillPaint.setStrokeWidth(2);
			canvas.drawLine(x - halfWidth, y, x + halfWidth, y, fillPaint);
			canvas.drawLine(x, y - halfWidth, x, y + halfWidth, fillPaint);
			break;
		case CIRCLE:
			canvas.drawCircle(x, y, halfWidth, fillPaint);
			break;
		case SQUARE:
			canvas.drawRect(x - halfWidth, y - halfWidth, x + halfWidth, y
					+ halfWidth, fillPaint);
			break;
		case DIAMOND:
			// Vertices go left, top, right, bottom, then back to the start to close the diamond.
			Path path = new Path();
			path.moveTo(x - halfWidth, y);
			path.lineTo(x, y - halfWidth);
			path.lineTo(x + halfWidth, y);
			path.lineTo(x, y + halfWidth);
			path.lineTo(x - halfWidth, y);
			canvas.drawPath(path, fillPaint);
			break;
		default:
			break;
		}

	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonHelper.createGenerator(writer);
		jsonGen.writeStartObject();

		JsonHelper.writeString(jsonGen, "type", TYPE);

		// The base writes width and height, which stay 0 for a symbol built with the int
		// constructor.
		super.writeFields(jsonGen);

		JsonHelper.writeColor(jsonGen, "color", this.color);

		// Truncated on output, matching the int read in the JSON constructor.
		JsonHelper.writeInt(jsonGen, "size", (int) this.size);

		// style must be non-null here too, or getValue throws.
		JsonHelper.writeString(jsonGen, "style", this.style.getValue());

		jsonGen.writeEndObject();
		jsonGen.close();

		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + color;
		result = prime * result + Float.floatToIntBits(size);
		result = prime * result + ((style == null) ? 0 : style.hashCode());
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
		SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
		if (color != other.color)
			return false;
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		if (style != other.style)
			return false;
		return true;
	}
}
