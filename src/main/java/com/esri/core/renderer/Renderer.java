package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

import java.io.Serializable;

/**
 * Generically represents a renderer that determines the symbol a graphic is drawn with.
 */
public interface Renderer<V> extends Serializable {

	/**
	 * Returns the Symbol that a graphic should be drawn with. The symbol is
	 * determined by using the geometry and attributes of the Graphic.
	 * 
	 * @param graphic
	 *            The Graphic that needs to be rendered.
	 * @return the Symbol to be used for the graphic. A null value should only
	 *         be returned if the renderer is not applicable for the given
	 *         graphic.
	 */
	public abstract Symbol getSymbol(V graphic);

	/**
	 * Returns the JSON String representation. Used when the renderer is sent to
	 * server.
	 * 
	 * @return JSON String representation.
	 * 
	 * @throws Exception
	 */
	public abstract String toJson() throws Exception;

}
