package com.esri.core.renderer;

import com.esri.core.internal.json.JsonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A ClassBreaksRenderer is a representation of a class breaks renderer.
 */
public class ClassBreaksRenderer implements Renderer<Graphic> {

	/**
	 * A (default) type
	 */
	public static final String TYPE = "classBreaks";

	/**
	 * Explicit serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	// JSON String representation {"type": "classBreaks","field": "...","minValue": 20.0, "classBreakInfos": [{"symbol":...,"label":...,"description":...,"classMaxValue":...}] }
	String field;

	/**
	 * Only stored and written to JSON. getSymbol does not use it as a lower bound.
	 */
	double minValue;

	/**
	 * Keyed by classMaxValue, so breaks stay in ascending order, and a break with an equal maximum
	 * replaces the earlier one.
	 */
	TreeMap<Double, ClassBreak> classBreakInfos = new TreeMap<Double, ClassBreak>();

	public ClassBreaksRenderer() {
	};
	/**
	 * Constructs a ClassBreaksRenderer Object from a JSON representation.
	 * 
	 * @param node
	 *            : a JSON representation. It is of this format:
	 *            <b>{"type": "classBreaks","field": "...","minValue": 20.0, "classBreakInfos": [{"symbol":...,"label":...,"description":...,"classMaxValue":...}] } </b>
	 * 
	 * @throws Exception
	 *             when the JSON fails to parse.
	 */
	public ClassBreaksRenderer(JsonNode node) throws Exception {

	  if (node != null) {

	    JsonNode fieldNode = node.get("field");
	    if (fieldNode != null && !fieldNode.isNull()) {
	      this.field = fieldNode.getTextValue();
	    }  
	    
	    JsonNode minNode = node.get("minValue");
	    if(minNode != null && !minNode.isNull()) {
	      this.minValue = minNode.getDoubleValue();
	    }  
	    
	    JsonNode infosNode = node.get("classBreakInfos");
	    if (infosNode != null && !infosNode.isNull() 
	        && infosNode.isArray()) {
	      for (JsonNode breakInfo : infosNode) {
	                ClassBreak cb = new ClassBreak(breakInfo);
	                // If two entries share a classMaxValue, the later one in the array wins.
	                this.classBreakInfos.put(cb.classMaxValue, cb);
	      }
	    }
	  }
	}

  /**
	 * Returns the Symbol that a graphic should be drawn with. The symbol is determined by using the attributes
	 * of the Graphic.
	 * 
	 * @param graphic
	 *            : the graphic which is judged on which symbol is used. The field attribute is matched on
	 *            classMaxValue.
	 * @return the Symbol to be used for the graphic. A null value should only be returned if the renderer is not applicable
	 *         for the given graphic.
	 */
  @Override
	public Symbol getSymbol(Graphic graphic) {
		// The attribute is turned into text and parsed. Numbers and numeric strings both work, and
		// non-numeric text makes Double.valueOf throw NumberFormatException. A graphic without
		// the attribute gets no symbol.
		Object attributeValue = graphic.getAttributeValue(this.field);
		if (attributeValue == null)
			return null;
		Double keyValue = Double.valueOf(attributeValue.toString());
		ClassBreak cb = null;
		Symbol sym = null;
		// first class whose max value is not below the attribute value
		SortedMap<Double, ClassBreak> submap = this.classBreakInfos.tailMap(keyValue);

		// An empty tail means the value is above every maximum, so null is returned.
		if (submap != null && !submap.isEmpty()) {
			// tailMap includes an equal key, so a value equal to a maximum belongs to that break.
			// With maxima 10, 20 and 30, the value 15 maps to 20, 20 maps to 20, and 35 gets null.
			cb = this.classBreakInfos.get(submap.firstKey());
		}

		if (cb != null) { //find symbol
			sym = cb.getSymbol();
		}

		return sym;
	}

	/**
	 * Gets the field name used to classify the symbol.
	 *
	 * @return the field
	 */
	public String getField() {
		return field;
	}

	/**
	 * Sets the field name used to classify the symbol.
	 *
	 * @param field the new field
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Gets the minimum value of the classification range.
	 *
	 * @return the min value
	 */
	public double getMinValue() {
		return minValue;
	}

	/**
	 * Sets the minimum value of the classification range.
	 *
	 * @param minValue the new min value
	 */
	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * Gets the class break infos.
	 *
	 * @return the class break infos
	 */
	public TreeMap<Double, ClassBreak> getClassBreakInfos() {
		return classBreakInfos;
	}

	/**
	 * Sets the class break infos.
	 *
	 * @param classBreakInfos the class break infos
	 */
	public void setClassBreakInfos(TreeMap<Double, ClassBreak> classBreakInfos) {
		// The map is kept as given. getClassBreakInfos returns this same map, so changes made
		// through it affect getSymbol.
		this.classBreakInfos = classBreakInfos;
	}

	/**
	 * Adds the class break.
	 *
	 * @param classbreak the classbreak
	 * @return true, if a class break with the same max value was replaced
	 */
	public boolean addClassBreak(ClassBreak classbreak) {
		// The break is stored under its current classMaxValue. If the maximum changes after
		// adding, it stays under the old key, and removeClassBreak then looks up the new one.
		return (classbreak != null) ? (this.classBreakInfos.put(classbreak.classMaxValue, classbreak) != null) : false;
	}

	/**
	 * Removes the class break.
	 *
	 * @param classbreak the classbreak
	 * @return true, if successful
	 */
	public boolean removeClassBreak(ClassBreak classbreak) {
		return (classbreak != null) ? (this.classBreakInfos.remove(classbreak.classMaxValue) != null) : false;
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
		generator.writeStringField("field", this.field);
		generator.writeNumberField("minValue", this.minValue);

		generator.writeFieldName("classBreakInfos");
		generator.writeStartArray();
		// values() iterates in ascending key order, so the array is sorted by classMaxValue
		// whatever the input order.
		for (ClassBreak classInfo : this.classBreakInfos.values()) {
			generator.writeRawValue(classInfo.toJson());
		}
		generator.writeEndArray();

		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}
}
