package com.esri.core.renderer;

import com.esri.android.json.SymbolParser;
import com.esri.core.internal.json.JsonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A UniqueValueRenderer is a way to represent a series of cases where a symbol
 * is assigned to data matching the case by using a field in the data set.<br>
 * <br>
 * It supports the following:<br>
 * 1. The ability to match more than one field (3 total). In this
 * case, each uniqueValueInfo will need have a value to be matched for each
 * field, separated by the field delimiter.<br>
 * 2. The ability to set a symbol and optional label for each
 * uniqueValueInfos.<br>
 * 3. The ablility to set a default symbol and optional label.<br>
 * 
 */
public class UniqueValueRenderer implements Renderer<Graphic> {

	/**
	 * A (default) type
	 */
	public static final String TYPE = "uniqueValue";

	/**
	 * Explicit serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	String field1 = null;

	String field2 = null;

	String field3 = null;

	String fieldDelimiter = null;

	Symbol defaultSymbol;

	String defaultLabel;

	/**
	 * List order is match order. getSymbol returns the symbol of the first entry that matches.
	 */
	List<UniqueValue> uniqueValueInfos = new ArrayList<UniqueValue>();

	public UniqueValueRenderer() {
	};
	/**
	 * Constructs a UniqueValueRenderer Object from a JSON
	 * representation.
	 * 
	 * @param node
	 *            : a JSON representation.It is of this format :
	 *            <b>{"type":
	 *            "uniqueValue","field1":"...","field2":"...","field3":
	 *            "...","fieldDelimiter":",","defaultSymbol":"..",
	 *            "defaultLabel"
	 *            :"...","uniqueValueInfos":["symbol":"..","value":..
	 *            ,"label":"...","description":"..."]}</b>
	 * @throws Exception
	 */
	public UniqueValueRenderer(JsonNode node) throws Exception {

		if (node != null) {

			JsonNode valueNode = node.get("field1");
			if (valueNode != null && !valueNode.isNull()) {
				this.field1 = valueNode.getTextValue();
			}

			valueNode = node.get("field2");
			if (valueNode != null && !valueNode.isNull()) {
				this.field2 = valueNode.getTextValue();
			}

			valueNode = node.get("field3");
			if (valueNode != null && !valueNode.isNull()) {
				this.field3 = valueNode.getTextValue();
			}

			// fieldDelimiter must be read before uniqueValueInfos, because the loop below needs it
			// to split each value.
			valueNode = node.get("fieldDelimiter");
			if (valueNode != null && !valueNode.isNull()) {
				this.fieldDelimiter = valueNode.getTextValue();
			}

			valueNode = node.get("defaultSymbol");
			if (valueNode != null && !valueNode.isNull()) {
				this.defaultSymbol = SymbolParser.createSymbol(valueNode);
			}

			valueNode = node.get("defaultLabel");
			if (valueNode != null && !valueNode.isNull()) {
				this.defaultLabel = valueNode.getTextValue();
			}

			JsonNode infosNode = node.get("uniqueValueInfos");
			if (infosNode != null && !infosNode.isNull()
					&& infosNode.isArray()) {
				for (JsonNode valueInfo : infosNode) {
					UniqueValue uv = new UniqueValue(valueInfo);
					// An entry is kept only if it has a value; with a fieldDelimiter, the value
					// is split into one value per field, at the delimiter's literal text.
					if (uv != null && uv.value != null && uv.value.length > 0) {
						if (this.fieldDelimiter != null) {
							uv.setValue(uv.value[0].toString().split(
									Pattern.quote(this.fieldDelimiter)));
						}
						this.uniqueValueInfos.add(uv);
					}

				}
			}
		}
	}

	/**
	 * Gets the first field used to classify the symbol.
	 *
	 * @return the first field
	 */
	public String getField1() {
		return field1;
	}

	/**
	 * Sets the first field used to classify the symbol.
	 *
	 * @param field1 the new first field
	 */
	public void setField1(String field1) {
		this.field1 = field1;
	}

	/**
	 * Gets the second field used to classify the symbol.
	 *
	 * @return the 2nd field
	 */
	public String getField2() {
		return field2;
	}

	/**
	 * Sets the second field used to classify the symbol.
	 *
	 * @param field2 the new second field
	 */
	public void setField2(String field2) {
		this.field2 = field2;
	}

	/**
	 * Gets the third field used to classify the symbol.
	 *
	 * @return the 3rd field
	 */
	public String getField3() {
		return field3;
	}

	/**
	 * Sets the third field used to classify the symbol.
	 *
	 * @param field3 the new third field
	 */
	public void setField3(String field3) {
		this.field3 = field3;
	}

	/**
	 * Gets the delimiter used for combining multiple field values together.
	 *
	 * @return the field delimiter
	 */
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	/**
	 * Sets the delimiter used for combining multiple field values together.
	 *
	 * @param fieldDelimiter the new field delimiter
	 */
	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	/**
	 * Gets The default symbol used to draw features that do not match any of
	 * the value definitions.
	 *
	 * @return the default symbol
	 */
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * Sets the default symbol used to draw features that do not match any of
	 * the value definitions.
	 *
	 * @param defaultSymbol the new default symbol
	 */
	public void setDefaultSymbol(Symbol defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * Gets the default label used to draw features that do not match any of the
	 * value definitions.
	 *
	 * @return the default label
	 */
	public String getDefaultLabel() {
		return defaultLabel;
	}

	/**
	 * Sets the default label used to draw features that do not match any of the
	 * value definitions.
	 *
	 * @param defaultLabel the new default label
	 */
	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	/**
	 * Gets the list of values where each entry contains a value used to
	 * identify the type of feature, a symbol used to draw the feature, and an
	 * optional label.
	 *
	 * @return the unique value infos
	 */
	public List<UniqueValue> getUniqueValueInfos() {
		return uniqueValueInfos;
	}

	/**
	 * Sets the list of values where each entry contains a value used to
	 * identify the type of feature, a symbol used to draw the feature, and an
	 * optional label.
	 *
	 * @param uniqueValueInfos the new unique value infos
	 */
	public void setUniqueValueInfos(List<UniqueValue> uniqueValueInfos) {
		// The list is kept as given. getUniqueValueInfos returns this same list, so changes made
		// through it affect matching.
		this.uniqueValueInfos = uniqueValueInfos;
	}

	/**
	 * Adds the unique value.
	 *
	 * @param uv the uv
	 * @return true, if successful
	 */
	public boolean addUniqueValue(UniqueValue uv) {
		return (uv != null) ? this.uniqueValueInfos.add(uv) : false;
	}

	/**
	 * Removes the unique value.
	 *
	 * @param uv the uv
	 * @return true, if successful
	 */
	public boolean removeUniqueValue(UniqueValue uv) {
		// UniqueValue does not override equals, so this removes only that same instance.
		return (uv != null) ? this.uniqueValueInfos.remove(uv) : false;
	}

	/**
	 * Returns the Symbol that a graphic should be drawn with. The symbol is
	 * determined by using the attributes of the Graphic.
	 * 
	 * @param graphic
	 *            : the graphic which is judged on which symbol is used. The
	 *            attribute of each used field is matched against the
	 *            corresponding part of each unique value.
	 * @return the Symbol to be used for the graphic, or the default symbol if
	 *         no unique value matches.
	 */
	@Override
	public Symbol getSymbol(Graphic graphic) {

		boolean hasField2 = this.field2 != null;
		boolean hasField3 = this.field3 != null;
		// field3 counts only when field2 is set. With field2 null and field3 "X", fieldCount is 1.
		int fieldCount = (!hasField2) ? 1 : ((!hasField3) ? 2 : 3);
		Object firstValue = graphic.getAttributeValue(this.field1);
		Object secondValue = (fieldCount > 1) ? graphic
				.getAttributeValue(this.field2) : null;
		Object thirdValue = (fieldCount == 3) ? graphic
				.getAttributeValue(this.field3) : null;
		// If any attribute needed for the field count is missing, the default symbol is used
		// without scanning entries.
		if (((this.field1 != null && firstValue == null)
				|| (fieldCount > 1 && secondValue == null) || (fieldCount == 3 && thirdValue == null))) {

			return this.defaultSymbol;
		}
		for (UniqueValue uv : this.uniqueValueInfos) {
			// Entries with fewer parts than fieldCount are skipped. Extra parts beyond fieldCount
			// are ignored.
			if (uv.value == null || uv.value.length == 0) {
				continue;
			}
			boolean match = this.valueMatches(uv.value[0], firstValue);

			if (fieldCount > 1) {
				if (uv.value.length < 2) {
					continue;
				}
				match = match && this.valueMatches(uv.value[1], secondValue);

				if (fieldCount == 3) {
					if (uv.value.length < 3) {
						continue;

					}

					match = match && this.valueMatches(uv.value[2], thirdValue);
				}
			}
			if (match) {
				// The first match in list order wins, even if its symbol is null.
				return uv.symbol;
			}
		}
		return this.defaultSymbol;
	}

	/**
	 * Compares a unique value with an attribute value, converting the unique
	 * value to the attribute's numeric or boolean type first.
	 *
	 * @param value the value
	 * @param attributeValue the attribute value
	 * @return true, if successful
	 */
	private boolean valueMatches(Object value, Object attributeValue) {

		boolean match;

		// Boxed numbers only equal the same boxed type, so the stored text is parsed to the
		// attribute's type first. For example, "5" matches Integer 5. Text that does not parse
		// throws NumberFormatException.
		if (attributeValue instanceof Integer) {
			match = Integer.valueOf(value.toString()).equals(attributeValue);

		} else if (attributeValue instanceof Float) {
			match = Float.valueOf(value.toString()).equals(attributeValue);

		} else if (attributeValue instanceof Long) {
			match = Long.valueOf(value.toString()).equals(attributeValue);

		} else if (attributeValue instanceof Double) {
			// Double.equals treats NaN as equal to NaN, but 0.0 and -0.0 as different.
			match = Double.valueOf(value.toString()).equals(attributeValue);

		} else if (attributeValue instanceof Boolean) {
			// Boolean.valueOf is true only for "true" in any letter case. Any other text matches
			// false.
			match = Boolean.valueOf(value.toString()).equals(attributeValue);

		} else {
			// Other types, such as Short or String, need equal objects. A Short 5 never matches
			// the string "5".
			match = value.equals(attributeValue);
		}
		return match;
	}

	/**
	 * To json.
	 *
	 * @return the string
	 * @throws Exception the exception
	 */
	@Override
	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.createGenerator(writer);
		generator.writeStartObject();
		JsonUtil.writeField(generator, "type", TYPE);
		generator.writeStringField("field1", this.field1);
		generator.writeStringField("field2", this.field2);
		generator.writeStringField("field3", this.field3);
		generator.writeStringField("fieldDelimiter", this.fieldDelimiter);
		if (this.defaultSymbol != null) {
			generator.writeFieldName("defaultSymbol");
			// As a raw value, so that the generator writes the colon and later fields may follow.
			generator.writeRawValue(this.defaultSymbol.toJson());
		}

		generator.writeStringField("defaultLabel", this.defaultLabel);
		generator.writeFieldName("uniqueValueInfos");
		generator.writeStartArray();
		// Entries are written in list order, which is also their match order.
		for (UniqueValue uv : this.uniqueValueInfos) {
			generator.writeRawValue(uv.toJson());
		}
		generator.writeEndArray();

		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}

}
