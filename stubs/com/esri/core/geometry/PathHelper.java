/*
 * Stand-in for the mapping SDK's geometry library, which can't be had here: its path helper,
 * which the graphics layer draws polygons and polylines with.
 */
package com.esri.core.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * Turns polygons and polylines into android paths.
 */
public class PathHelper {
	/**
	 * Appends each path of the multipath to the android path as a contour, mapping its vertices
	 * from map to screen coordinates through the matrix. Polygon rings are closed.
	 */
	public static void appendMultiPath(Path path, MultiPath geometry, Matrix matrix) {
		for (ArrayList<Point2D> part : geometry.paths) {
			if (part.isEmpty())
				continue;
			float[] pts = new float[part.size() * 2];
			for (int i = 0; i < part.size(); i++) {
				pts[2 * i] = (float) part.get(i).coordX;
				pts[2 * i + 1] = (float) part.get(i).coordY;
			}
			matrix.mapPoints(pts);
			path.moveTo(pts[0], pts[1]);
			for (int i = 2; i < pts.length; i += 2)
				path.lineTo(pts[i], pts[i + 1]);
			if (geometry.isClosed())
				path.close();
		}
	}
}
