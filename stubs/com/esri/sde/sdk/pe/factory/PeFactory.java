// Stand-in for the projection engine's factory, which can't be had here: it knows WGS84 (4326)
// and Web Mercator (3857, and 102100 and 102113 under their own names), by code or by name.
package com.esri.sde.sdk.pe.factory;

import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeDatum;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PePrimem;
import com.esri.sde.sdk.pe.engine.PeProjcs;
import com.esri.sde.sdk.pe.engine.PeSpheroid;
import com.esri.sde.sdk.pe.engine.PeUnit;

public class PeFactory {
	private static PeGeogcs wgs84() {
		return new PeGeogcs(4326, "GCS_WGS_1984",
				new PeDatum(new PeSpheroid(6378137.0, 1 / 298.257223563)),
				new PePrimem(0.0), new PeUnit(Math.PI / 180));
	}

	/** The system of the given code, or null when unknown or its type (1 geographic, 2 projected) is not in the mask. */
	public static PeCoordsys fromCode(int type, int code) {
		PeCoordsys cs;
		if (code == 4326)
			cs = wgs84();
		else if (code == 3857 || code == 102100)
			cs = new PeProjcs(code, "WGS_1984_Web_Mercator_Auxiliary_Sphere", wgs84(), new PeUnit(1.0));
		else if (code == 102113)
			cs = new PeProjcs(code, "WGS_1984_Web_Mercator", wgs84(), new PeUnit(1.0));
		else
			return null;
		return (cs.getType() & type) != 0 ? cs : null;
	}

	/**
	 * Builds the coordinate system of the given name (the well-known names of WGS84 and Web
	 * Mercator, or "EPSG:code"); throws when the name is unknown or of another type.
	 */
	public static PeCoordsys fromName(int type, String name) {
		String n = name.trim();
		int code;
		if (n.equalsIgnoreCase("GCS_WGS_1984") || n.equalsIgnoreCase("WGS 84") || n.equalsIgnoreCase("WGS84"))
			code = 4326;
		else if (n.equalsIgnoreCase("WGS_1984_Web_Mercator_Auxiliary_Sphere"))
			code = 102100;
		else if (n.equalsIgnoreCase("WGS 84 / Pseudo-Mercator") || n.equalsIgnoreCase("Web Mercator"))
			code = 3857;
		else if (n.regionMatches(true, 0, "EPSG:", 0, 5))
			code = Integer.parseInt(n.substring(5).trim());
		else
			code = -1;
		PeCoordsys cs = fromCode(type, code);
		if (cs == null)
			throw new IllegalArgumentException("Unknown coordinate system: " + name);
		return cs;
	}
}
