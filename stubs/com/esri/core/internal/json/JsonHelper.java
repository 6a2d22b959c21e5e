// Stand-in for the mapping SDK's JSON helpers, which can't be had here: written from their callers
// (the symbols, the layer description and feature readers). Trees are built here because only
// Jackson's streaming core is on the class path.
package com.esri.core.internal.json;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the JSON values of symbols: colors as [r, g, b, a] arrays, fonts as objects
 * with a "size", image data as base64 text.
 */
public class JsonHelper {

	static final JsonFactory FACTORY = new JsonFactory();

	public static JsonGenerator createGenerator(Writer writer) throws IOException {
		return FACTORY.createJsonGenerator(writer);
	}

	/**
	 * Reads the value at the parser's current token (moving to the first token if there is none
	 * yet) and leaves the parser on the value's last token.
	 */
	public static JsonNode readTree(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == null)
			token = jp.nextToken();
		if (token == JsonToken.START_OBJECT) {
			Map<String, JsonNode> fields = new LinkedHashMap<String, JsonNode>();
			while (jp.nextToken() == JsonToken.FIELD_NAME) {
				String name = jp.getCurrentName();
				jp.nextToken();
				fields.put(name, readTree(jp));
			}
			return new Node(JsonToken.START_OBJECT, fields);
		}
		if (token == JsonToken.START_ARRAY) {
			List<JsonNode> elements = new ArrayList<JsonNode>();
			while (jp.nextToken() != JsonToken.END_ARRAY)
				elements.add(readTree(jp));
			return new Node(JsonToken.START_ARRAY, elements);
		}
		switch (token) {
		case VALUE_STRING:
			return new Node(token, jp.getText());
		case VALUE_NUMBER_INT:
			return new Node(token, jp.getNumberValue());
		case VALUE_NUMBER_FLOAT:
			return new Node(token, jp.getDoubleValue());
		case VALUE_TRUE:
			return new Node(token, Boolean.TRUE);
		case VALUE_FALSE:
			return new Node(token, Boolean.FALSE);
		default:
			return new Node(JsonToken.VALUE_NULL, null);
		}
	}

	/**
	 * @return the tree of a JSON text
	 */
	public static JsonNode readTree(String json) throws IOException {
		JsonParser jp = FACTORY.createJsonParser(json);
		try {
			return readTree(jp);
		} finally {
			jp.close();
		}
	}

	private static JsonNode value(JsonNode node, String key) {
		JsonNode v = node == null ? null : node.get(key);
		return v == null || v.isNull() ? null : v;
	}

	/**
	 * @return the color of an [r, g, b, a] array as an Android ARGB int, or def
	 */
	public static int readColor(JsonNode node, String key, int def) {
		JsonNode v = value(node, key);
		if (v == null || !v.isArray() || v.size() < 3)
			return def;
		int a = v.size() > 3 ? v.get(3).getIntValue() : 255;
		return (a << 24) | (v.get(0).getIntValue() << 16) | (v.get(1).getIntValue() << 8)
				| v.get(2).getIntValue();
	}

	public static float readFloat(JsonNode node, String key, float def) {
		JsonNode v = value(node, key);
		return v != null && v.isNumber() ? (float) v.getDoubleValue() : def;
	}

	public static int readInt(JsonNode node, String key, int def) {
		JsonNode v = value(node, key);
		return v != null && v.isNumber() ? (int) v.getDoubleValue() : def;
	}

	public static String readString(JsonNode node, String key) {
		JsonNode v = value(node, key);
		return v == null ? null : v.getValueAsText();
	}

	/**
	 * @return the "size" of the font object under key, or def
	 */
	public static float readFont(JsonNode node, String key, float def) {
		return readFloat(value(node, key), "size", def);
	}

	/**
	 * @return the text under key as bytes (for image data: the base64 text itself), or null
	 */
	public static byte[] readBytes(JsonNode node, String key) {
		String s = readString(node, key);
		return s == null ? null : s.getBytes(StandardCharsets.US_ASCII);
	}

	public static void writeString(JsonGenerator gen, String key, String value) throws IOException {
		gen.writeStringField(key, value);
	}

	public static void writeInt(JsonGenerator gen, String key, int value) throws IOException {
		gen.writeNumberField(key, value);
	}

	public static void writeFloat(JsonGenerator gen, String key, float value) throws IOException {
		gen.writeNumberField(key, value);
	}

	public static void writeColor(JsonGenerator gen, String key, int color) throws IOException {
		gen.writeArrayFieldStart(key);
		gen.writeNumber((color >> 16) & 0xFF);
		gen.writeNumber((color >> 8) & 0xFF);
		gen.writeNumber(color & 0xFF);
		gen.writeNumber((color >>> 24) & 0xFF);
		gen.writeEndArray();
	}

	public static void writeFont(JsonGenerator gen, String key, float size) throws IOException {
		gen.writeObjectFieldStart(key);
		gen.writeNumberField("size", size);
		gen.writeEndObject();
	}

	public static void writeBytes(JsonGenerator gen, String key, byte[] value) throws IOException {
		gen.writeStringField(key, new String(value, StandardCharsets.US_ASCII));
	}

	/**
	 * A tree node: an object (a map of nodes), an array (a list of nodes) or a single value.
	 */
	static final class Node extends JsonNode {
		private static final Node MISSING = new Node(JsonToken.NOT_AVAILABLE, null);

		final JsonToken token;
		final Object value;

		Node(JsonToken token, Object value) {
			this.token = token;
			this.value = value;
		}

		@SuppressWarnings("unchecked")
		private Map<String, JsonNode> fields() {
			return token == JsonToken.START_OBJECT ? (Map<String, JsonNode>) value
					: Collections.<String, JsonNode> emptyMap();
		}

		@SuppressWarnings("unchecked")
		private List<JsonNode> elements() {
			if (token == JsonToken.START_ARRAY)
				return (List<JsonNode>) value;
			if (token == JsonToken.START_OBJECT)
				return new ArrayList<JsonNode>(fields().values());
			return Collections.emptyList();
		}

		@Override
		public JsonToken asToken() {
			return token;
		}

		@Override
		public JsonParser.NumberType getNumberType() {
			if (value instanceof Integer)
				return JsonParser.NumberType.INT;
			if (value instanceof Long)
				return JsonParser.NumberType.LONG;
			if (value instanceof Double)
				return JsonParser.NumberType.DOUBLE;
			return value instanceof Number ? JsonParser.NumberType.BIG_INTEGER : null;
		}

		@Override
		public boolean isMissingNode() {
			return this == MISSING;
		}

		@Override
		public boolean isValueNode() {
			return !isContainerNode() && !isMissingNode();
		}

		@Override
		public boolean isContainerNode() {
			return isArray() || isObject();
		}

		@Override
		public boolean isArray() {
			return token == JsonToken.START_ARRAY;
		}

		@Override
		public boolean isObject() {
			return token == JsonToken.START_OBJECT;
		}

		@Override
		public boolean isNumber() {
			return value instanceof Number;
		}

		@Override
		public boolean isIntegralNumber() {
			return token == JsonToken.VALUE_NUMBER_INT;
		}

		@Override
		public boolean isTextual() {
			return token == JsonToken.VALUE_STRING;
		}

		@Override
		public boolean isBoolean() {
			return value instanceof Boolean;
		}

		@Override
		public boolean isNull() {
			return token == JsonToken.VALUE_NULL;
		}

		@Override
		public String getTextValue() {
			return isTextual() ? (String) value : null;
		}

		@Override
		public boolean getBooleanValue() {
			return Boolean.TRUE.equals(value);
		}

		@Override
		public int getIntValue() {
			return isNumber() ? ((Number) value).intValue() : 0;
		}

		@Override
		public long getLongValue() {
			return isNumber() ? ((Number) value).longValue() : 0L;
		}

		@Override
		public double getDoubleValue() {
			return isNumber() ? ((Number) value).doubleValue() : 0.0;
		}

		@Override
		public String getValueAsText() {
			return isValueNode() && !isNull() ? String.valueOf(value) : null;
		}

		@Override
		public String asText() {
			return isValueNode() ? String.valueOf(value) : "";
		}

		@Override
		public JsonNode get(String fieldName) {
			return fields().get(fieldName);
		}

		@Override
		public JsonNode get(int index) {
			List<JsonNode> list = isArray() ? elements() : Collections.<JsonNode> emptyList();
			return index >= 0 && index < list.size() ? list.get(index) : null;
		}

		@Override
		public int size() {
			return isArray() ? elements().size() : fields().size();
		}

		@Override
		public Iterator<JsonNode> getElements() {
			return elements().iterator();
		}

		@Override
		public Iterator<Map.Entry<String, JsonNode>> getFields() {
			return fields().entrySet().iterator();
		}

		@Override
		public JsonNode path(String fieldName) {
			JsonNode v = get(fieldName);
			return v == null ? MISSING : v;
		}

		@Override
		public JsonNode path(int index) {
			JsonNode v = get(index);
			return v == null ? MISSING : v;
		}

		@Override
		public JsonNode findValue(String fieldName) {
			if (fields().containsKey(fieldName))
				return get(fieldName);
			for (JsonNode child : elements()) {
				JsonNode v = child.findValue(fieldName);
				if (v != null)
					return v;
			}
			return null;
		}

		@Override
		public JsonNode findPath(String fieldName) {
			JsonNode v = findValue(fieldName);
			return v == null ? MISSING : v;
		}

		@Override
		public JsonNode findParent(String fieldName) {
			if (fields().containsKey(fieldName))
				return this;
			for (JsonNode child : elements()) {
				JsonNode v = child.findParent(fieldName);
				if (v != null)
					return v;
			}
			return null;
		}

		/**
		 * Once an object holds the field, this stub stops there and does not search that object's
		 * other children. Jackson's ObjectNode still searches the values of its other fields. So
		 * {"a":1,"b":{"a":2}} gives [1] here and [1, 2] in Jackson. When nothing is found this
		 * gives an empty list, where Jackson's two-argument form can give null.
		 */
		@Override
		public List<JsonNode> findValues(String fieldName, List<JsonNode> found) {
			if (found == null)
				found = new ArrayList<JsonNode>();
			if (fields().containsKey(fieldName))
				found.add(get(fieldName));
			else
				for (JsonNode child : elements())
					found = child.findValues(fieldName, found);
			return found;
		}

		@Override
		public List<String> findValuesAsText(String fieldName, List<String> found) {
			if (found == null)
				found = new ArrayList<String>();
			for (JsonNode v : findValues(fieldName, null))
				found.add(v.asText());
			return found;
		}

		/**
		 * Likewise, once an object holds the field, this adds that object and skips its other
		 * children. Jackson's ObjectNode still searches the values of its other fields, so parents
		 * nested under those fields are found only there.
		 */
		@Override
		public List<JsonNode> findParents(String fieldName, List<JsonNode> found) {
			if (found == null)
				found = new ArrayList<JsonNode>();
			if (fields().containsKey(fieldName))
				found.add(this);
			else
				for (JsonNode child : elements())
					found = child.findParents(fieldName, found);
			return found;
		}

		@Override
		public JsonParser traverse() {
			try {
				return FACTORY.createJsonParser(toString());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		private void write(JsonGenerator gen) throws IOException {
			if (isObject()) {
				gen.writeStartObject();
				for (Map.Entry<String, JsonNode> e : fields().entrySet()) {
					gen.writeFieldName(e.getKey());
					((Node) e.getValue()).write(gen);
				}
				gen.writeEndObject();
			} else if (isArray()) {
				gen.writeStartArray();
				for (JsonNode e : elements())
					((Node) e).write(gen);
				gen.writeEndArray();
			} else if (isTextual()) {
				gen.writeString((String) value);
			} else if (isBoolean()) {
				gen.writeBoolean((Boolean) value);
			} else if (isNumber()) {
				gen.writeNumber(value.toString());
			} else {
				gen.writeNull();
			}
		}

		@Override
		public String toString() {
			StringWriter writer = new StringWriter();
			try {
				JsonGenerator gen = createGenerator(writer);
				write(gen);
				gen.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return writer.toString();
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Node))
				return false;
			Node other = (Node) o;
			return token == other.token
					&& (value == null ? other.value == null : value.equals(other.value));
		}

		@Override
		public int hashCode() {
			return token.hashCode() * 31 + (value == null ? 0 : value.hashCode());
		}
	}

	/**
	 * @return true if the parser is on (or, before its first token, moves to) the start of an
	 *         object
	 */
	public static boolean canParse(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == null)
			token = jp.nextToken();
		return token == JsonToken.START_OBJECT;
	}
}
