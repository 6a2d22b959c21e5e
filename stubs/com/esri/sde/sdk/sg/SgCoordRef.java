// Stand-in for the spatial-database shape library, which can't be had here: the coordinate
// reference a shape is made in. It carries nothing here; shapes only keep it.
package com.esri.sde.sdk.sg;

public class SgCoordRef {
}
