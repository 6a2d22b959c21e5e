package com.esri.core.renderer;

import com.esri.android.json.SymbolParser;
import com.esri.core.internal.json.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A ClassBreak class is used by a ClassBreaksRenderer to display a range of values
 * with a single Symbol.<br>
 * The upper limit of a ClassBreak is its classMaxValue.
 */
public class ClassBreak {
	// JSON String representation. It is of this format: {"symbol": "...","label": "...","description": "...","classMaxValue": 10.0}
	String label;
	String description;
	double classMaxValue;
	Symbol symbol;

	/**
	 * Leaves classMaxValue at 0.0 and the label, description and symbol null until fromJson or the
	 * setters fill them.
	 */
	public ClassBreak() {
	};
	/**
	 * Constructs a ClassBreak Object from a JSON representation.
	 * 
	 * @param node
	 *            : a JSON representation. It is of this format:
	 * <br>
	 *            <b> {"label": "...", "description": "...","symbol": "...","classMaxValue": 10.0}<br></b>
	 * 
	 * @throws Exception
	 */
	public ClassBreak(JsonNode node) throws Exception {
		// A null node gives an empty break. Each missing key leaves its field at the default, so a
		// missing classMaxValue stays 0.0.
		if (node != null) {

			JsonNode jsymbol = node.get("symbol");
			if (jsymbol != null) {
				this.symbol = SymbolParser.createSymbol(jsymbol);
			}
			JsonNode jlabel = node.get("label");
			if (jlabel != null) {
				this.label = jlabel.getTextValue();
			}

			JsonNode description = node.get("description");
			if (description != null) {
				this.description = description.getTextValue();
			}
			// ClassBreaksRenderer stores each break under this value, so two breaks parsed without
			// it share the key 0.0.
			JsonNode classMaxValue = node.get("classMaxValue");
			if (classMaxValue != null) {
				this.classMaxValue = classMaxValue.getDoubleValue();
			}
		}
	}

	/**
	 * Gets the class maximum value.
	 *
	 * @return the class max value
	 */
	public double getClassMaxValue() {
		return classMaxValue;
	}

	/**
	 * Sets the class max value.
	 *
	 * @param max the new class max value
	 */
	public void setClassMaxValue(double max) {
		this.classMaxValue = max;
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 *
	 * @param label the new label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the symbol.
	 *
	 * @return the symbol
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * Sets the symbol.
	 *
	 * @param symbol the new symbol
	 */
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * From json.
	 *
	 * @param parser the parser
	 * @return the class break
	 * @throws Exception the exception
	 */
	public static ClassBreak fromJson(JsonParser parser) throws Exception {
		ClassBreak instance = new ClassBreak();
		String key;
		if (!JsonUtil.isObjectStart(parser))
			throw new EsriServiceException("Unable to parse the Response for this UniqueValue.");
		// Each pass reads the field name, then steps onto its value. Keys may come in any order.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			key = parser.getCurrentName();
			parser.nextToken(); // move to value
			if ("classMaxValue".equals(key)) {
				instance.classMaxValue = parser.getDoubleValue();
			} else if ("label".equals(key)) {
				instance.label = parser.getText();
			} else if ("description".equals(key)) {
				instance.description = parser.getText();
			} else if ("symbol".equals(key)) {
				// SymbolHelper reads the symbol starting from the current value token.
				instance.symbol = SymbolHelper.createSymbol(parser);
			} else {
				// Unknown keys are skipped whole, including nested objects or arrays, so the loop
				// stays at this object's level.
				parser.skipChildren();
			}
		}
		return instance;
	}

	/**
	 * To json.
	 *
	 * @return the string
	 * @throws Exception the exception
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.createGenerator(writer);
		generator.writeStartObject();
		generator.writeStringField("label", this.label);
		generator.writeStringField("description", this.description);
		generator.writeNumberField("classMaxValue", this.classMaxValue);
		// The symbol key is left out when there is no symbol. symbol.toJson is inserted raw, so it
		// must be a complete JSON value.
		if (this.symbol != null) {
			generator.writeFieldName("symbol");
			generator.writeRaw(':');
			generator.writeRaw(this.symbol.toJson());
		}

		generator.writeEndObject();
		// Closing flushes the generator into the StringWriter before it is read.
		generator.close();
		return writer.toString();
	}
}
