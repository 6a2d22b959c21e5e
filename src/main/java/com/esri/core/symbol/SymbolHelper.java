/*
 * Reads one JSON symbol from the parser into a tree, then builds the symbol class whose TYPE
 * equals the node's "type" text, passing it the whole node.
 */
package com.esri.core.symbol;

import com.esri.core.internal.json.JsonHelper;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class SymbolHelper {
	public static Symbol createSymbol(JsonParser jsonParser) {
		Symbol symbol = null;

		// An unparsable input, a missing or unknown type, or an exception from any constructor all
		// end with null returned; exceptions are printed, not rethrown.
		try {
			if (!JsonHelper.canParse(jsonParser))
				throw new EsriServiceException("This symbol cannot be parsed.");

			JsonNode symbolNode = JsonHelper.readTree(jsonParser);

			JsonNode node = symbolNode.get("type");
			if (node != null) {
				String type = node.getTextValue();

				if (PictureMarkerSymbol.TYPE.equals(type)) {
					symbol = new PictureMarkerSymbol(symbolNode);
				} else if (SimpleFillSymbol.TYPE.equals(type)) {
					symbol = new SimpleFillSymbol(symbolNode);
				} else if (SimpleLineSymbol.TYPE.equals(type)) {
					symbol = new SimpleLineSymbol(symbolNode);
				} else if (SimpleMarkerSymbol.TYPE.equals(type)) {
					symbol = new SimpleMarkerSymbol(symbolNode);
				} else if (TextSymbol.TYPE.equals(type)) {
					symbol = new TextSymbol(symbolNode);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return symbol;
	}
}
