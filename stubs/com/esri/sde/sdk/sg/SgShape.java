// Stand-in for the spatial-database shape library, which can't be had here: a shape built from
// vertices and part offsets. Z and M values are not kept. Two shapes are equal when their kind,
// parts and vertices are.
package com.esri.sde.sdk.sg;

import java.util.Arrays;

public class SgShape {
	/** Kinds of shape, as their shapefile shape types: none, point(s), line, polygon. */
	static final int NONE = 0, POINT = 1, LINE = 3, POLYGON = 5;

	private final SgCoordRef coordRef;
	private int kind = NONE;
	private int[] partOffsets = new int[0];
	private double[] xy = new double[0];

	private SgShape(SgCoordRef coordRef) {
		this.coordRef = coordRef;
	}

	/** An empty shape in the given coordinate reference. */
	public static SgShape create(SgCoordRef coordRef) {
		return new SgShape(coordRef);
	}

	/** Makes this a point (or multipoint) shape of the first numPts points; z and m are ignored. */
	public void generatePoint(int numPts, SgSimpleShapePoint[] points, double[] z, double[] m) throws SgException {
		generate(POINT, numPts, 1, new int[] { 0 }, points);
	}

	/** Makes this a line of numParts parts starting at the given point offsets. */
	public void generateLine(int numPts, int numParts, int[] partOffsets, SgSimpleShapePoint[] points, double[] z,
			double[] m) throws SgException {
		generate(LINE, numPts, numParts, partOffsets, points);
	}

	/** Makes this a polygon of numParts rings starting at the given point offsets; each ring is closed. */
	public void generatePolygon(int numPts, int numParts, int[] partOffsets, SgSimpleShapePoint[] points,
			double[] z, double[] m) throws SgException {
		generate(POLYGON, numPts, numParts, partOffsets, points);
		for (int i = 0; i < numParts; i++) {
			int first = partOffsets[i], last = (i + 1 < numParts ? partOffsets[i + 1] : numPts) - 1;
			if (last - first < 3 || xy[2 * first] != xy[2 * last] || xy[2 * first + 1] != xy[2 * last + 1])
				throw new SgException("polygon ring " + i + " is not closed");
		}
	}

	private void generate(int kind, int numPts, int numParts, int[] offsets, SgSimpleShapePoint[] points)
			throws SgException {
		if (numPts < 1 || numPts > points.length || numParts < 1 || numParts > offsets.length || offsets[0] != 0)
			throw new SgException("bad point or part count");
		for (int i = 1; i < numParts; i++)
			if (offsets[i] <= offsets[i - 1] || offsets[i] >= numPts)
				throw new SgException("bad part offset " + offsets[i]);
		this.kind = kind;
		this.partOffsets = Arrays.copyOf(offsets, numParts);
		this.xy = new double[2 * numPts];
		for (int i = 0; i < numPts; i++) {
			xy[2 * i] = points[i].x;
			xy[2 * i + 1] = points[i].y;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SgShape))
			return false;
		SgShape s = (SgShape) o;
		return kind == s.kind && Arrays.equals(partOffsets, s.partOffsets) && Arrays.equals(xy, s.xy);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * kind + Arrays.hashCode(partOffsets)) + Arrays.hashCode(xy);
	}
}
