// Stand-in for the spatial-database shape library, which can't be had here: an x-y vertex.
package com.esri.sde.sdk.sg;

public class SgSimpleShapePoint {
	final double x;
	final double y;

	public SgSimpleShapePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
