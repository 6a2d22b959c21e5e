// Stand-in for the spatial-database shape library, which can't be had here: reads a shape from
// the published shapefile binary (little-endian; types 0 null, 1 point, 8 multipoint,
// 3 polyline, 5 polygon).
package com.esri.sde.sdk.sg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SgBinaryShape {
	public static SgShape shapeFromBinary(InputStream in, SgCoordRef coordRef) throws SgException {
		SgShape shape = SgShape.create(coordRef);
		try {
			ByteBuffer buf = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
			int type = buf.getInt();
			if (type == 0)
				return shape;
			if (type == 1) {
				shape.generatePoint(1, new SgSimpleShapePoint[] { new SgSimpleShapePoint(buf.getDouble(), buf.getDouble()) },
						null, null);
				return shape;
			}
			if (type != 8 && type != 3 && type != 5)
				throw new SgException("unsupported shape type " + type);
			buf.position(36); // after the bounding box
			int numParts = type == 8 ? 1 : buf.getInt();
			int numPoints = buf.getInt();
			int[] offsets = new int[numParts];
			for (int i = 0; type != 8 && i < numParts; i++)
				offsets[i] = buf.getInt();
			SgSimpleShapePoint[] points = new SgSimpleShapePoint[numPoints];
			for (int i = 0; i < numPoints; i++)
				points[i] = new SgSimpleShapePoint(buf.getDouble(), buf.getDouble());
			if (type == 8)
				shape.generatePoint(numPoints, points, null, null);
			else if (type == 3)
				shape.generateLine(numPoints, numParts, offsets, points, null, null);
			else
				shape.generatePolygon(numPoints, numParts, offsets, points, null, null);
			return shape;
		} catch (IOException | BufferUnderflowException e) {
			throw new SgException("bad shape binary: " + e);
		}
	}
}
