// Stand-in for the mapping SDK's number helpers, which can't be had here: NaN as the "no value" mark.
package com.esri.core.geometry;

class NumberUtil {
	static double NaN() {
		return Double.NaN;
	}

	static boolean isNaN(double d) {
		return Double.isNaN(d);
	}
}
