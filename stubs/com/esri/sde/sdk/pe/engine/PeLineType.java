// Stand-in for the projection engine, which can't be had here: the point at a distance along a
// geodesic on a spheroid (Vincenty's direct formula).
package com.esri.sde.sdk.pe.engine;

public class PeLineType {
	/**
	 * @param a
	 *            semi-major axis
	 * @param e2
	 *            squared eccentricity
	 * @param lat1
	 *            start latitude, radians
	 * @param lon1
	 *            start longitude, radians
	 * @param distance
	 *            in the units of a
	 * @param azimuth
	 *            radians clockwise from north
	 * @param lat2
	 *            receives the end latitude, radians
	 * @param lon2
	 *            receives the end longitude, radians
	 */
	public static void geodesic_coordinate(double a, double e2, double lat1, double lon1, double distance,
			double azimuth, PeDouble lat2, PeDouble lon2) {
		double f = 1 - Math.sqrt(1 - e2);
		double b = a * (1 - f);
		double sinA1 = Math.sin(azimuth), cosA1 = Math.cos(azimuth);
		double tanU1 = (1 - f) * Math.tan(lat1);
		double cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1), sinU1 = tanU1 * cosU1;
		double sigma1 = Math.atan2(tanU1, cosA1);
		double sinAlpha = cosU1 * sinA1;
		double cosSqAlpha = 1 - sinAlpha * sinAlpha;
		double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double sigma = distance / (b * bigA), sigmaP;
		double sinSigma, cosSigma, cos2SigmaM;
		int iterations = 0;
		do {
			cos2SigmaM = Math.cos(2 * sigma1 + sigma);
			sinSigma = Math.sin(sigma);
			cosSigma = Math.cos(sigma);
			double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
					- bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
			sigmaP = sigma;
			sigma = distance / (b * bigA) + deltaSigma;
		} while (Math.abs(sigma - sigmaP) > 1e-12 && ++iterations < 200);
		double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosA1;
		lat2.val = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosA1,
				(1 - f) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
		double lambda = Math.atan2(sinSigma * sinA1, cosU1 * cosSigma - sinU1 * sinSigma * cosA1);
		double c = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
		lon2.val = lon1 + lambda - (1 - c) * f * sinAlpha
				* (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
	}
}
