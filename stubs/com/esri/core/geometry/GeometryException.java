// Stand-in for the mapping SDK's geometry library, which can't be had here: the unchecked error
// of geometry operations.
package com.esri.core.geometry;

public class GeometryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GeometryException(String message) {
		super(message);
	}
}
