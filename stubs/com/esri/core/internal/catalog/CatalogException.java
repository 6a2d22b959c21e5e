// Stand-in for the mapping SDK's portal exception, which can't be had here: written from its
// callers (WebMap, Item).
package com.esri.core.internal.catalog;

/**
 * A portal request or answer that failed.
 */
public class CatalogException extends Exception {
	private static final long serialVersionUID = 1L;

	public CatalogException(String message) {
		super(message);
	}

	public CatalogException(String message, Throwable cause) {
		super(message, cause);
	}
}
