// Stand-in for the mapping SDK's renderer JSON helpers, which can't be had here: written from
// their callers (the renderers).
package com.esri.core.internal.json;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the JSON of renderers.
 */
public class JsonUtil {

	public static JsonGenerator createGenerator(Writer writer) throws IOException {
		return JsonHelper.createGenerator(writer);
	}

	public static void writeField(JsonGenerator gen, String key, String value) throws IOException {
		gen.writeStringField(key, value);
	}

	/**
	 * @return true if the parser is on (or, before its first token, moves to) the start of an
	 *         object
	 */
	public static boolean isObjectStart(JsonParser jp) throws IOException {
		return JsonHelper.canParse(jp);
	}

	/**
	 * @return the values joined with commas (null for null), as a unique value of several fields
	 *         is written with the renderer's delimiter ","
	 */
	public static String arrayToString(Object[] values) {
		if (values == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
