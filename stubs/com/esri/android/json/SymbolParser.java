// Stand-in for the mapping SDK's symbol reader, which can't be had here: written from its callers
// (the renderers), which hand it the JSON of a symbol.
package com.esri.android.json;

import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import org.codehaus.jackson.JsonNode;

/**
 * Makes a symbol from its JSON by the "type" value.
 */
public class SymbolParser {

	/**
	 * @return the symbol, or null for a null node, a missing type or a type without a symbol class
	 */
	public static Symbol createSymbol(JsonNode node) throws Exception {
		JsonNode type = node == null ? null : node.get("type");
		String t = type == null ? null : type.getTextValue();
		if (SimpleMarkerSymbol.TYPE.equals(t))
			return new SimpleMarkerSymbol(node);
		if (SimpleLineSymbol.TYPE.equals(t))
			return new SimpleLineSymbol(node);
		if (SimpleFillSymbol.TYPE.equals(t))
			return new SimpleFillSymbol(node);
		if (PictureMarkerSymbol.TYPE.equals(t))
			return new PictureMarkerSymbol(node);
		if (TextSymbol.TYPE.equals(t))
			return new TextSymbol(node);
		return null;
	}
}
