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
 * A UniqueValue class is used by UniqueValueRenderer to display a symbol rule
 * using one of its fields or a combination of its fields.
 */
public class UniqueValue {
	// JSON String representation. It is of this format:

	// {"value":"...","symbol":"...","label":"...","description":"..."}

	Object[] value;

	String label;

	String description;

	Symbol symbol;

	/**
	 * Leaves every field null until fromJson or the setters fill it.
	 */
	public UniqueValue() {
	};

	/**
	 * Constructs a UniqueValue Object from a JSON representation.
	 * 
	 * @param node
	 *            a JSON representation. It is of this format:
	 *            <b>{"value":"...","symbol":"...",
	 *            "label":"...","description":"..."} </b>
	 * @throws Exception
	 */
	public UniqueValue(JsonNode node) throws Exception {

		// A null node leaves all fields null. Each missing key leaves its own field null.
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
			JsonNode value = node.get("value");
			if (value != null) {
				// The value is kept as a one-element array holding its text (a number's too). A
				// delimited multi-field value is not split here; UniqueValueRenderer splits it
				// using its fieldDelimiter.
				this.value = new Object[] { value.asText() };
			}
		}
	}

	/**
	 * Gets the Value of the UniqueValue.
	 *
	 * @return the value
	 */
	public Object[] getValue() {
		return value;
	}

	/**
	 * sets the Value used to classify the Symbol of the UniqueValue.
	 *
	 * @param value the new value
	 */
	public void setValue(Object[] value) {
		this.value = value;
	}

	/**
	 * returns the label used for the symbol in the legend.
	 *
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets label used for the symbol in the legend.
	 *
	 * @param label the new label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * returns the description for the symbol in the legend.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * sets the description for the symbol in the legend.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the symbol for this uniqueValue class break.
	 *
	 * @return the symbol
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * Sets the Symbol for this uniqueValue class break.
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
	 * @return the unique value
	 * @throws Exception the exception
	 */
	public static UniqueValue fromJson(JsonParser parser) throws Exception {

		UniqueValue instance = new UniqueValue();
		String key;
		// The parser must be positioned on the start of this object.
		if (!JsonUtil.isObjectStart(parser))
			throw new EsriServiceException("Unable to parse the Response for this UniqueValue.");
		// Keys may come in any order. Each pass reads the name, then steps onto the value.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			key = parser.getCurrentName();
			parser.nextToken(); // move to value
			if ("value".equals(key)) {
				// getText gives the textual form of any scalar token, so a JSON number 5 is stored
				// as the string "5".
				instance.value = new Object[] { parser.getText() };
			} else if ("label".equals(key)) {

				instance.label = parser.getText();
			} else if ("description".equals(key)) {
				instance.description = parser.getText();
			} else if ("symbol".equals(key)) {
				instance.symbol = SymbolHelper.createSymbol(parser);
			} else {
				// Unknown keys are skipped whole, so nested objects or arrays do not end the loop
				// early.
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
		// The value array is written back as one string field, not as a JSON array.
		generator.writeStringField("value", JsonUtil.arrayToString(value));
		// The symbol key is left out when there is no symbol, and its JSON is inserted raw.
		if (this.symbol != null) {
			generator.writeFieldName("symbol");
			generator.writeRaw(':');
			generator.writeRaw(this.symbol.toJson());
		}

		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}

}
