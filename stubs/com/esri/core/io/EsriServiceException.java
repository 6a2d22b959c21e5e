// Stand-in for the mapping SDK's service exception, which can't be had here: written from its
// callers (Field, the renderers), which throw it with a message.
package com.esri.core.io;

/**
 * A service answer or a value that cannot be used.
 */
public class EsriServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public EsriServiceException(String message) {
		super(message);
	}
}
