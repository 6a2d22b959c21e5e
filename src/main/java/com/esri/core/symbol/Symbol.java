package com.esri.core.symbol;

import java.io.Serializable;

/**
 * This is the base type from which all symbols inherit.
 *
 */
public interface Symbol extends Serializable {

	/**
     * Generates a JSON string that represents the symbol.
     * 
     * @return JSON
     */
    public String toJson() throws Exception;
}
