// Stand-in for the projection engine, which can't be had here: a double passed by reference.
package com.esri.sde.sdk.pe.engine;

public class PeDouble {
	public double val;
}
