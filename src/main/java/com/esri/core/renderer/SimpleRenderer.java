package com.esri.core.renderer;

import com.esri.android.json.SymbolParser;
import com.esri.core.internal.json.JsonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A SimpleRenderer is a renderer that assigns a single symbol to all
 * graphics/features.
 */
public class SimpleRenderer implements Renderer<Graphic> {

	/**
	 * A (default) type
	 */
	public static final String TYPE = "simple";
	/**
	 * Explicit serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	Symbol symbol = null;

	String label;

	String description;

	/**
	 * Constructs a SimpleRenderer that draws all graphics with the given
	 * symbol.
	 * 
	 * @param symbol
	 *            the symbol used for all graphics.
	 */
	public SimpleRenderer(Symbol symbol) {
		// A null symbol is allowed, and getSymbol then returns null for every graphic.
		this.symbol = symbol;
	}

	/**
	 * Constructs a SimpleRenderer from a JSON representation. It is of this
	 * format: <b> {"type": "simple","symbol": {...},"label": "...",
	 * "description": "..."} </b>
	 * 
	 * @param node
	 *            a JSON representation.
	 * @throws Exception
	 */
	public SimpleRenderer(JsonNode node) throws Exception {

		// A null node leaves the symbol, label and description all null.
		if (node != null) {
			JsonNode symnode = node.get("symbol");
			if (symnode != null) {
				this.symbol = SymbolParser.createSymbol(symnode);
			}
			JsonNode jlabel = node.get("label");
			if (jlabel != null) {
				this.label = jlabel.getTextValue();
			}

			JsonNode description = node.get("description");
			if (description != null) {
				this.description = description.getTextValue();
			}
		}
	}

	/**
	 * Returns the Symbol that a graphic should be drawn with. Since
	 * this is the SimpleRenderer, all graphics/features will be rendered with
	 * the same symbol.
	 * 
	 * @param graphic
	 *            The Graphic that needs to be rendered.
	 * @return the Symbol to be used for the graphic. All graphics will be
	 *         rendered with the same symbol.
	 */
	@Override
	public Symbol getSymbol(Graphic graphic) {
		// The graphic is never read, so a null graphic still gets the symbol.
		return symbol;
	}

	/**
	 * Gets the label of the renderer.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label of the renderer.
	 *
	 * @param label
	 *            the new label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gets the description of the renderer.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the renderer.
	 *
	 * @param description
	 *            the new description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the JSON String representation. Used when the renderer is sent
	 * to server.
	 *
	 * @return JSON String representation.
	 * @throws Exception
	 *             when unable to build the Renderer.
	 */
	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.createGenerator(writer);
		generator.writeStartObject();
		JsonUtil.writeField(generator, "type", TYPE);
		// Only type and symbol are written. Label and description do not appear in this output.
		if (this.symbol != null) {
			generator.writeFieldName("symbol");
			generator.writeRaw(':');
			generator.writeRaw(this.symbol.toJson());
		}
		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the symbol is hashed, matching equals. With a null symbol the hash is 31.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((symbol == null) ? 0 : symbol.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means a subclass instance never equals a SimpleRenderer.
		if (getClass() != obj.getClass())
			return false;
		SimpleRenderer other = (SimpleRenderer) obj;
		// Label and description are ignored, so renderers that differ only in them are equal.
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		return true;
	}
}
