/*
 * Reads unique-value, class-break and simple renderers from JSON, writes them back and reads that
 * output again to check the result is stable and equal. Small helpers build the input pieces: a
 * solid line symbol of a given RGB colour, a graphic with one attribute, and a reader for a line
 * symbol's ARGB colour. The same symbol JSON thereby serves both as renderer input and as the
 * expected colour. Further tests pin down symbol lookup: which class break holds a value, and when
 * a unique-value renderer falls back to its default symbol.
 */
package com.esri.core.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.esri.core.internal.json.JsonHelper;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

/**
 * Renderers read from JSON, written back and read again; the class-break bounds and the
 * unique-value default symbol they draw with; a layer's field read from JSON.
 */
public class RendererJsonTest {

	private static JsonNode tree(String json) throws Exception {
		return JsonHelper.readTree(json);
	}

	/**
	 * The colour array is red, green, blue, alpha, and getColor packs it as 0xAARRGGBB. For
	 * example, line(200, 0, 0) reads back as 0xFFC80000, since 200 is 0xC8.
	 */
	private static String line(int r, int g, int b) {
		return "{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[" + r + "," + g + "," + b
				+ ",255],\"width\":2}";
	}

	private static Graphic graphic(String field, Object value) {
		Graphic graphic = new Graphic();
		graphic.addAttribute(field, value);
		return graphic;
	}

	/**
	 * The cast holds because every symbol the tests look up is built by line().
	 */
	private static int color(Symbol symbol) {
		return ((SimpleLineSymbol) symbol).getColor();
	}

	/**
	 * KIND values Park and School have their own symbols. Any other value, or a missing KIND,
	 * draws with the grey default (9, 9, 9).
	 */
	private static final String UNIQUE = "{\"type\":\"uniqueValue\",\"field1\":\"KIND\",\"fieldDelimiter\":\",\","
			+ "\"defaultSymbol\":" + line(9, 9, 9) + ",\"defaultLabel\":\"Other\",\"uniqueValueInfos\":["
			+ "{\"value\":\"Park\",\"label\":\"Parks\",\"symbol\":" + line(0, 200, 0) + "},"
			+ "{\"value\":\"School\",\"label\":\"Schools\",\"symbol\":" + line(200, 0, 0) + "}]}";

	/**
	 * The infos are deliberately out of order (20, 10, 30). With minValue 0 the classes are [0,10]
	 * Small, (10,20] Medium and (20,30] Large, told apart by the blue component 1, 2 and 3. There
	 * is no default symbol.
	 */
	private static final String BREAKS = "{\"type\":\"classBreaks\",\"field\":\"POP\",\"minValue\":0,\"classBreakInfos\":["
			+ "{\"classMaxValue\":20,\"label\":\"Medium\",\"symbol\":" + line(0, 0, 2) + "},"
			+ "{\"classMaxValue\":10,\"label\":\"Small\",\"symbol\":" + line(0, 0, 1) + "},"
			+ "{\"classMaxValue\":30,\"label\":\"Large\",\"symbol\":" + line(0, 0, 3) + "}]}";

	@Test
	public void renderersReadWrittenAndReadAgainAreTheSame() throws Exception {
		UniqueValueRenderer unique = new UniqueValueRenderer(tree(UNIQUE));
		assertEquals(0xFFC80000, color(unique.getSymbol(graphic("KIND", "School"))));
		// The unique-value infos keep their JSON order, so index 1 is School.
		assertEquals("Schools", unique.getUniqueValueInfos().get(1).getLabel());
		String json = unique.toJson();
		UniqueValueRenderer again = new UniqueValueRenderer(tree(json));
		// The second write is compared with the first rather than with UNIQUE, so only stability
		// after one round trip is required.
		assertEquals(json, again.toJson());
		// Symbols compare by value, since the two renderers built their symbols separately.
		assertEquals(unique.getSymbol(graphic("KIND", "Park")), again.getSymbol(graphic("KIND", "Park")));
		assertEquals(unique.getDefaultSymbol(), again.getDefaultSymbol());

		ClassBreaksRenderer breaks = new ClassBreaksRenderer(tree(BREAKS));
		// The class-break infos are keyed and sorted by their maximum, so the first entry is Small
		// (10) although Medium is listed first.
		assertEquals("Small", breaks.getClassBreakInfos().firstEntry().getValue().getLabel());
		json = breaks.toJson();
		ClassBreaksRenderer breaksAgain = new ClassBreaksRenderer(tree(json));
		assertEquals(json, breaksAgain.toJson());
		// 25 lies in (20,30], so the symbol is Large's blue 3.
		assertEquals(0xFF000003, color(breaksAgain.getSymbol(graphic("POP", 25))));

		SimpleRenderer simple = new SimpleRenderer(tree("{\"type\":\"simple\",\"symbol\":" + line(1, 2, 3) + "}"));
		assertEquals(simple, new SimpleRenderer(tree(simple.toJson())));
	}

	@Test
	public void classBreakHoldsValuesUpToAndIncludingItsMaximum() throws Exception {
		ClassBreaksRenderer breaks = new ClassBreaksRenderer(tree(BREAKS));
		// A maximum is inclusive: 10 is still Small, while 10.5 moves to Medium.
		assertEquals(0xFF000001, color(breaks.getSymbol(graphic("POP", 10))));
		assertEquals(0xFF000002, color(breaks.getSymbol(graphic("POP", 10.5))));
		// A numeric string is compared as a number; "20" is Medium's maximum, so it stays in
		// Medium.
		assertEquals(0xFF000002, color(breaks.getSymbol(graphic("POP", "20"))));
		// Above the last maximum of 30 no class holds the value, and with no default symbol the
		// result is null.
		assertNull(breaks.getSymbol(graphic("POP", 30.01)));
	}

	@Test
	public void classBreaksHaveNoSymbolForAGraphicWithoutTheField() throws Exception {
		// A graphic lacking the renderer's field gets no symbol rather than an error.
		assertNull(new ClassBreaksRenderer(tree(BREAKS)).getSymbol(graphic("OTHER", 5)));
	}

	@Test
	public void markerWithoutStyleIsWrittenAndReadAgain() throws Exception {
		// The marker has no "style" key, and writing it must not add anything that fails to read
		// back equal.
		SimpleRenderer simple = new SimpleRenderer(tree("{\"type\":\"simple\",\"symbol\":"
				+ "{\"type\":\"esriSMS\",\"color\":[230,0,0,255],\"size\":8}}"));
		assertEquals(simple, new SimpleRenderer(tree(simple.toJson())));
	}

	@Test
	public void uniqueValueFallsBackToDefaultSymbol() throws Exception {
		UniqueValueRenderer unique = new UniqueValueRenderer(tree(UNIQUE));
		// An unknown value and a missing field both give the very same default symbol instance.
		assertSame(unique.getDefaultSymbol(), unique.getSymbol(graphic("KIND", "Library")));
		assertSame(unique.getDefaultSymbol(), unique.getSymbol(graphic("OTHER", "Park")));
		// The default symbol's colour is line(9, 9, 9), read back as 0xFF090909.
		assertEquals(0xFF090909, color(unique.getDefaultSymbol()));
	}

	@Test
	public void uniqueValueOfOneFieldWithoutDelimiterMatchesANumber() throws Exception {
		// The value is a JSON number, and it matches the integer attribute 3. Its symbol, line(0,
		// 90, 0), reads back as 0xFF005A00, since 90 is 0x5A.
		UniqueValueRenderer unique = new UniqueValueRenderer(tree("{\"type\":\"uniqueValue\",\"field1\":\"SPECIES\","
				+ "\"uniqueValueInfos\":[{\"value\":3,\"label\":\"Oak\",\"symbol\":" + line(0, 90, 0) + "}]}"));
		assertEquals(0xFF005A00, color(unique.getSymbol(graphic("SPECIES", 3))));
		// written with "fieldDelimiter": null and read back
		UniqueValueRenderer again = new UniqueValueRenderer(tree(unique.toJson()));
		// The match must survive the round trip even though no field delimiter was given.
		assertEquals(0xFF005A00, color(again.getSymbol(graphic("SPECIES", 3))));
	}

	@Test
	public void uniqueValueOfTwoFieldsSplitsAtAPipe() throws Exception {
		// With two fields, the value "Park|Big" is split at the declared "|" delimiter and matched
		// against KIND and SIZE in turn.
		UniqueValueRenderer unique = new UniqueValueRenderer(tree("{\"type\":\"uniqueValue\",\"field1\":\"KIND\","
				+ "\"field2\":\"SIZE\",\"fieldDelimiter\":\"|\",\"uniqueValueInfos\":[{\"value\":\"Park|Big\","
				+ "\"symbol\":" + line(0, 90, 0) + "}]}"));
		Graphic park = graphic("KIND", "Park");
		park.addAttribute("SIZE", "Big");
		assertEquals(0xFF005A00, color(unique.getSymbol(park)));
	}

	@Test
	public void fieldReadPastAnUnlistedNestedKey() throws Exception {
		JsonParser jp = new JsonFactory().createJsonParser("{\"name\":\"KIND\",\"nullable\":true,"
				+ "\"extra\":{\"a\":[1,{\"b\":2}]},\"alias\":\"Kind\",\"length\":20}");
		// The parser is moved onto the opening brace, where Field.fromJson starts reading.
		jp.nextToken();
		// The nested "extra" value must be skipped whole, so that alias and length after it are
		// still read.
		Field field = Field.fromJson(jp);
		assertEquals("Kind", field.getAlias());
		assertEquals(20, field.getLength());
	}
}
