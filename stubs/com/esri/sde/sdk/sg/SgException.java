// Stand-in for the spatial-database shape library, which can't be had here: its checked error.
package com.esri.sde.sdk.sg;

public class SgException extends Exception {
	private static final long serialVersionUID = 1L;

	public SgException(String message) {
		super(message);
	}
}
