// Stand-in for the projection engine, which can't be had here: projects points from the
// geographic system to Web Mercator on the sphere of the datum's semi-major axis.
package com.esri.sde.sdk.pe.engine;

public class PeCSTransformations {
	/**
	 * Projects count points in place, given as x (longitude), y (latitude) pairs in the units of the
	 * geographic system. Points beyond the projection's latitude limit become NaN.
	 * 
	 * @return the number of points projected
	 */
	public static int geogToProj(PeProjcs pcs, int count, double[] coords) {
		PeGeogcs gcs = pcs.getGeogcs();
		double toRadians = gcs.getUnit().getUnitFactor();
		double r = gcs.getDatum().getSpheroid().getAxis() / pcs.getUnit().getUnitFactor();
		double limit = Math.toRadians(PeProjcs.MAX_LATITUDE) + 1e-12;
		int done = 0;
		for (int i = 0; i < count; i++) {
			double lon = coords[2 * i] * toRadians, lat = coords[2 * i + 1] * toRadians;
			if (Math.abs(lat) > limit) {
				coords[2 * i] = coords[2 * i + 1] = Double.NaN;
				continue;
			}
			coords[2 * i] = r * lon;
			coords[2 * i + 1] = r * Math.log(Math.tan(Math.PI / 4 + lat / 2));
			done++;
		}
		return done;
	}
}
