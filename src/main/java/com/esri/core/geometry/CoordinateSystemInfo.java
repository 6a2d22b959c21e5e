/*
 * Computes and caches values derived from a PE coordinate system: projected-system info,
 * tolerance, unit scales, horizon and projected envelope, pole positions, domain and prime
 * meridian. Each getter fills its field on the first call and returns the cached value afterwards.
 * Unset values are marked by 0.0 for numbers, NaN for the prime meridian and pole x, and null for
 * geometries. Type 1 is geographic and type 2 is projected; the projected-only getters return null
 * or 0 for other types, and getDomainEnvelope throws. isInclusive runs getHorizonGeometry first
 * because that method is what sets the flag.
 */
package com.esri.core.geometry;

import com.esri.sde.sdk.pe.engine.PeCSTransformations;
import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeDouble;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PeHorizon;
import com.esri.sde.sdk.pe.engine.PeLineType;
import com.esri.sde.sdk.pe.engine.PePCSInfo;
import com.esri.sde.sdk.pe.engine.PeProjcs;
import com.esri.sde.sdk.pe.engine.PeSpheroid;

/**
 * Container for cached coordinate system information.
 * 
 * <p>
 * Coordinate system type 1 is geographic, type 2 is projected.
 */

class CoordinateSystemInfo {
	/**
	 * A NaN x marks each pole as absent until getPole finds it, and a NaN primeMeridian makes
	 * getPrimeMeridian load the value.
	 */
	CoordinateSystemInfo(PeCoordsys coordSys) {
		super();
		this.coordSys = coordSys;
		poles[0] = new Point2D();
		poles[1] = new Point2D();
		poles[0].coordX = Double.NaN;
		poles[1].coordX = Double.NaN;
		primeMeridian = Double.NaN;
	}

	/**
	 * Built once, and only for projected systems. For any other type, or a null coordSys, it stays
	 * null.
	 */
	PePCSInfo getPcsInfo() {
		if (pcsInfo == null && coordSys != null
				&& coordSys.getType() == 2) {
			pcsInfo = PePCSInfo.generate((PeProjcs) coordSys, 1);
		}

		return pcsInfo;
	}

	/**
	 * Zero means not yet computed. For a projected system the result is 0.001 divided by the unit
	 * factor. For a geographic system it follows a geodesic of length 0.001 from (0,0) at azimuth
	 * π/2 on the datum's spheroid, with e² = f(2 − f), then takes the length of the reached (lat,
	 * lon) scaled by 1/unit factor.
	 */
	double getTolerance() {
		if (tolerance == 0.0) {
			if (coordSys.getType() == 2) {
				tolerance = 0.001
						/ ((PeProjcs) coordSys).getUnit().getUnitFactor();
			} else {
				PeGeogcs geogcs = (PeGeogcs) coordSys;
				double toUnits = 1.0 / geogcs.getUnit().getUnitFactor();
				PeSpheroid spheroid = geogcs.getDatum().getSpheroid();
				double flatRate = spheroid.getFlattening();
				double a = spheroid.getAxis();
				double eccentricitySquared = flatRate * (2 - flatRate);
				Point2D point = new Point2D();
				PeDouble rlat = new PeDouble();
				PeDouble rlon = new PeDouble();
				PeLineType.geodesic_coordinate(a, eccentricitySquared, 0, 0, 0.001, Math.PI / 2,
						rlat, rlon);
				point.setCoords(rlat.val * toUnits, rlon.val * toUnits);
				tolerance = point.length();
			}
		}
		return tolerance;
	}

	/**
	 * Returns π/(180·factor) for the geographic unit; for a projected system it uses that system's
	 * own geogcs. A factor of π/180 gives exactly 1, and results within 1e-10 of 1 snap to 1, so
	 * multiples of 90 and 360 stay exact.
	 */
	double getRadiansPerUnit() {
		if (0.0 == radiansPerUnit) {
			PeGeogcs peGeogcs = (coordSys.getType() == 1) ? (PeGeogcs) coordSys
					: ((PeProjcs) coordSys).getGeogcs();
			radiansPerUnit = Math.PI / (180 * peGeogcs.getUnit().getUnitFactor());
			if (Math.abs(radiansPerUnit - 1) < 1.e-10) {
				radiansPerUnit = 1.0;
			}

		}
		return radiansPerUnit;
	}

	double getLinearUnit() {
		if (0.0 == linearUnit) {
			// Only types with bit 2 set have a linear unit; other types return 0 and nothing is
			// cached.
			if ((coordSys.getType() & 2) == 0) {
				return 0.0;
			}

			linearUnit = 1.0 / ((PeProjcs) coordSys).getUnit().getUnitFactor();
		}

		return linearUnit;
	}

	Geometry getHorizonGeometry() {
		if (horizonGeometry != null)
			return horizonGeometry;

		if (coordSys.getType() != 2)
			return null; // the horizon needs a projected coordinate system

		PeProjcs pcs = (PeProjcs) coordSys;
		SpatialReferenceImpl sr = SpatialReferenceImpl.create(pcs.getGeogcs(), null);
		PeHorizon[] horizongcs = pcs.horizonGcsGenerate();

		if (horizongcs == null)
			return null;

		int nump = horizongcs[0].getNump();
		int kind = horizongcs[0].getKind();
		final int inclusive = horizongcs[0].getInclusive();
		boolean isInclusive = inclusive > 0;

		// The limits below are multiples of getRadiansPerUnit: 90, 100, 360 and 370 times it, with
		// tol equal to 2e-7 times it.
		final double piUnits = getRadiansPerUnit();
		final double piUnits90 = piUnits * 90;
		final double limit = getRadiansPerUnit() * 100;
		final double pi2Units = piUnits * 360;
		final double maxWidth = piUnits * 370;

		final double tol = piUnits * 2.e-7;

		Envelope2D bbox = new Envelope2D();

		final Envelope2D myhorizon = new Envelope2D();

		myhorizon.setEmpty();

		if (kind == 0) {

			double[][] coords = horizongcs[0].getCoord();

			Point2D[] pts = new Point2D[] {
					new Point2D(coords[0][0], coords[0][1]),
					new Point2D(coords[1][0], coords[1][1]) };
			bbox.setFromPoints(pts, 2);

			if (Math.abs(bbox.ymax - piUnits90) < (tol * 1.e-7))
				bbox.ymax = piUnits90;
			if (Math.abs(bbox.ymin + piUnits90) < (tol * 1.e-7))
				bbox.ymin = -piUnits90;

			// When the box is wider than 370 units, x is replaced by a fixed range. With a
			// multiplier of 1 that range is −400 to −400 + 5·360 = 1400.
			if (bbox.getWidth() > maxWidth) {
				double newXMin = -400 * piUnits;
				double newXMax = newXMin + 5 * pi2Units;

				bbox.setCoords(newXMin, bbox.ymin, newXMax, bbox.ymax);
			}

			horizonGeometry = new Envelope(bbox);
			this.inclusive = isInclusive;
		} else {

			OperatorFactory opFactory = OperatorFactory.getInstance();
			OperatorDifference diff = (OperatorDifference) opFactory
					.createOperator(Operator.Type.Difference);
			OperatorUnion unionOper = (OperatorUnion) opFactory
					.createOperator(Operator.Type.Union);

			Polygon host = new Polygon();
			Polygon part = new Polygon();

			// For a non-inclusive horizon, host starts with a four-vertex box. Its vertices 0 to 3
			// are reset below once the extent of all parts is known, which is why this box must be
			// the first path added.
			if (inclusive == 0) {
				bbox.setCoords(-piUnits, -piUnits, piUnits, piUnits);
				host.addEnvelope(bbox, false);
			}

			Geometry acc = new Polygon();

			for (int i = 0; i < nump; i++) {
				kind = horizongcs[i].getKind();
				if (kind == 1) {
					// every vertex of the part's ring
					double[][] coords = horizongcs[i].getCoord();
					Point2D[] pts = new Point2D[coords.length];
					for (int k = 0; k < pts.length; k++)
						pts[k] = new Point2D(coords[k][0], coords[k][1]);

					// Each part's own inclusive flag sets its ring orientation. It also decides
					// whether the part is added to host or subtracted from it.
					boolean clockWise = horizongcs[i].getInclusive() != 0;

					bbox.setFromPoints(pts, -1);
					myhorizon.merge(bbox);
					if (!clockWise) {
						// non-inclusive parts are collected and subtracted below
						part.setEmpty();
						part.addPath(pts, -1, true);
						acc = unionOper.execute(acc, part, sr, null);
					} else
						host.addPath(pts, -1, clockWise);
				}
			}

			if (inclusive == 0) {

				double boxXMin;
				double boxXMax;
				// When the parts span less than one full turn, the box runs from xmax − 360 to
				// xmin + 360. For example, parts from −170 to 170 give −190 to 190. Otherwise the
				// box is the parts' extent widened by tol. The box's y always spans ±100 units.
				if (myhorizon.getWidth() < pi2Units) {
					boxXMin = myhorizon.xmax - pi2Units;
					boxXMax = myhorizon.xmin + pi2Units;
				} else {
					boxXMin = myhorizon.xmin - tol;
					boxXMax = myhorizon.xmax + tol;
				}
				host.setXY(0, boxXMin, -limit);
				host.setXY(1, boxXMin, limit);
				host.setXY(2, boxXMax, limit);
				host.setXY(3, boxXMax, -limit);

				host = (Polygon) diff
						.execute(host, acc, sr, null);
			}

			horizonGeometry = host;
			this.inclusive = isInclusive;
		}

		// The PE horizon array is freed only after its coordinates have been copied into new
		// geometries.
		PeHorizon.Delete(horizongcs);
		return horizonGeometry;
	}

	/**
	 * Kind 0 yields an envelope from two corners; any other kind yields a polygon built from the
	 * last kind 1 horizon. The result is cached after it is first built.
	 */
	Geometry getPcsEnvelope() {
		if (pcsEnvelope != null) {
			return pcsEnvelope;
		}

		if (coordSys.getType() != 2)
			return null; // the horizon needs a projected coordinate system

		PeProjcs pcs = (PeProjcs) coordSys;

		PeHorizon[] horizonpcs = pcs.horizonPcsGenerate();

		if (horizonpcs == null)
			return null;

		Envelope2D pcsEnvelope2D = new Envelope2D();
		int nump = horizonpcs[0].getNump();
		int kind;

		double[][] coords = horizonpcs[0].getCoord();
		Point2D[] pts = new Point2D[] {
				new Point2D(coords[0][0], coords[0][1]),
				new Point2D(coords[1][0], coords[1][1]) };
		kind = horizonpcs[0].getKind();
		if (kind == 0) {
			pcsEnvelope2D.setFromPoints(pts, 2);
			this.pcsEnvelope = new Envelope(pcsEnvelope2D);
		} else {

			// find the last polygon horizon
			int j = -1;
			for (int i = 0; i < nump; i++) {
				kind = horizonpcs[i].getKind();
				if (kind == 1) {
					j = i;
				}
			}

			int size = horizonpcs[j].getSize() - 1;

			// the ring's vertices but the closing one, which repeats the first
			coords = horizonpcs[j].getCoord();
			pts = new Point2D[size];
			for (int i = 0; i < size; i++)
				pts[i] = new Point2D(coords[i][0], coords[i][1]);
			Polygon polygon = new Polygon();
			polygon.addPath(pts, size, true);
			this.pcsEnvelope = polygon;
		}
		PeHorizon.Delete(horizonpcs);

		this.pcsEnvelope.queryEnvelope2D(pcsEnvelope2D);
		return this.pcsEnvelope;
	}

	/**
	 * Both poles are computed once by projecting (0, ±90 units) through geogToProj. A pole is kept
	 * only if pcs info reports a nonzero location; otherwise its x stays NaN, so isEmpty on the
	 * result reports it as absent. Geographic systems keep both poles NaN, and the cached Point2D
	 * itself is returned.
	 */
	Point2D getPole(boolean south) {
		if (!poleComputed) {
			poleComputed = true;
			if (coordSys.getType() == 2) {

				double piUnits = getRadiansPerUnit();

				double piUnits90 = piUnits * 90;
				double[] coordsxy = new double[] { 0.0, piUnits90, 0.0,
						-piUnits90 };

				PeCSTransformations.geogToProj((PeProjcs) coordSys,
						2, coordsxy);

				getPcsInfo();
				if (pcsInfo.getNorthPoleLocation() != 0) {
					poles[0].coordX = coordsxy[0];
					poles[0].coordY = coordsxy[1];
				}
				if (pcsInfo.getSouthPoleLocation() != 0) {
					poles[1].coordX = coordsxy[2];
					poles[1].coordY = coordsxy[3];
				}

			}
		}

		return poles[south ? 1 : 0];
	}

	/**
	 * A geographic system gets a square of ±400 units, which is ±400 when getRadiansPerUnit is 1.
	 * A projected system gets its pcs info domain, and any other type throws.
	 */
	Envelope2D getDomainEnvelope() {
		Envelope2D env;
		int csType = coordSys.getType();
		if (csType == 1) {
			double limit = 400 * getRadiansPerUnit();
			env = Envelope2D.construct(-limit, -limit, limit, limit);
		} else if (csType == 2) {
			PePCSInfo pcsInfo = getPcsInfo();

			env = Envelope2D.construct(pcsInfo.getDomainMinx(),
					pcsInfo.getDomainMiny(), pcsInfo.getDomainMaxx(),
					pcsInfo.getDomainMaxy());
		} else
			throw new GeometryException("internal_error");

		return env;
	}

	/**
	 * The test (csType & 3) != 0 admits types 1 and 2; for any other type the value stays NaN.
	 */
	double getPrimeMeridian() {
		int csType = coordSys.getType();
		if (NumberUtil.isNaN(primeMeridian)
				&& (csType & 3) != 0) {
			PeGeogcs geogcs = (csType == 1) ? (PeGeogcs) coordSys
					: ((PeProjcs) coordSys).getGeogcs();
			primeMeridian = geogcs.getPrimem().getLongitude();
		}
		return primeMeridian;
	}

	/**
	 * It stays false when no horizon is built, such as for non-projected systems.
	 */
	public boolean isInclusive() {
		this.getHorizonGeometry();
		return inclusive;
	}

	/**
	 * The PE coordinate system object this information is computed from.
	 */
	public PeCoordsys coordSys;
	/**
	 * For linearUnit, tolerance and radiansPerUnit, zero means not yet computed, so a true result
	 * of 0 is recomputed on every call.
	 */
	double linearUnit;
	double tolerance;
	double radiansPerUnit;

	PePCSInfo pcsInfo;

	/**
	 * Cached pole locations: north at index 0, south at index 1.
	 */
	Point2D[] poles = new Point2D[2];
	boolean poleComputed;

	/**
	 * Cached horizon geometry.
	 */
	Geometry horizonGeometry;
	Geometry pcsEnvelope;
	Envelope2D envelope;
	private boolean inclusive;
	double primeMeridian;
}
