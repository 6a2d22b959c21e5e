/*
 * Converts geometries between the Esri shape binary form and SDE shapes, and maps Esri geometry
 * and field type names to their SQL and enum counterparts. fromEsriShape and toEsriShape wrap the
 * geometry library's import and export operators. toSgShapeViaBinary chains that export with
 * SgBinaryShape parsing, while buildSgShape builds the SDE shape by hand from the geometry's
 * points and path starts. getColumnDefinitions relies on toSqlType to turn layer fields into a SQL
 * column list. Every method is static and no state is shared between calls.
 */
package com.esri.android.geomshape;

import android.util.Log;

import com.esri.android.offline.OfflineConstants;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToESRIShape;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorImportFromESRIShape;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.Segment;
import com.esri.core.geometry.SegmentIterator;
import com.esri.core.internal.layers.FeatureLayerInfo;
import com.esri.core.map.Field;
import com.esri.sde.sdk.sg.SgBinaryShape;
import com.esri.sde.sdk.sg.SgCoordRef;
import com.esri.sde.sdk.sg.SgException;
import com.esri.sde.sdk.sg.SgShape;
import com.esri.sde.sdk.sg.SgSimpleShapePoint;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for conversion of ArcGIS Points/polylines/envelopes/polygons to
 * SE_shapes and vice-versa.
 * 
 */
public class ShapeConverter {

	public static Geometry fromEsriShape(byte[] binary, Geometry.Type type) {
		OperatorImportFromESRIShape provider = (OperatorImportFromESRIShape) OperatorFactory
				.getInstance()
				.createOperator(Operator.Type.ImportFromESRIShape);
		// ByteBuffer.wrap shares the caller's array rather than copying it, and the shape is read
		// in little-endian order.
		ByteBuffer buffer = ByteBuffer.wrap(binary).order(
				ByteOrder.LITTLE_ENDIAN);

		// The first argument passes no import flags; the type argument tells the operator which
		// geometry class to build.
		return provider.execute(0, type, buffer);
	}

	/**
	 * Converts a geometry into an SDE shape by way of its Esri shape binary.
	 */
	public static SgShape toSgShapeViaBinary(Geometry esri, SgCoordRef spatialReference) throws SgException {
		byte[] buffer = ShapeConverter.toEsriShape(esri);
		// The binary produced by toEsriShape is parsed straight back by SgBinaryShape against the
		// given coordinate reference, so both sides must agree on the Esri shape layout.
		return SgBinaryShape.shapeFromBinary(new ByteArrayInputStream(buffer),
				spatialReference);
	}

	/**
	 * Exports a geometry into the Esri shape binary format.
	 */
	public static byte[] toEsriShape(Geometry geometry) {
		OperatorExportToESRIShape provider = (OperatorExportToESRIShape) OperatorFactory
				.getInstance()
				.createOperator(Operator.Type.ExportToESRIShape);
		ByteBuffer export = provider.execute(0, geometry);
		// The buffer's whole backing array is returned, not a copy of its remaining bytes.
		return export.array();
	}

	/**
	 * Builds a comma separated list of column definitions, without a trailing
	 * comma.
	 * 
	 * @param featureLayer
	 * @param fields
	 * @return the column definitions
	 */
	public static String getColumnDefinitions(FeatureLayerInfo featureLayer,
			Field[] fields) {
		String column_and_type = "";

		// Each field adds "name TYPE, ", so the string always ends in a comma and space after the
		// loop. For example, an OID field OBJECTID and a string field NAME give "OBJECTID INT
		// PRIMARY KEY, NAME TEXT, ".
		for (Field field : fields) {
			column_and_type += field.getName() + " "
					+ toSqlType(field.getFieldType()) + ", ";
		}
		// If there exists a geometry field then add that to the output
		String geometryfield = featureLayer.getGeometryField();
		if (geometryfield != null && !geometryfield.equals("")) {
			column_and_type += "GEOM BLOB";
		}
		// Trimming first is required: the text ends in ", ", so the endsWith check below only sees
		// the comma once the space is gone. With no geometry field, the example above becomes
		// "OBJECTID INT PRIMARY KEY, NAME TEXT". With no fields and no geometry field, the result
		// is "".
		column_and_type = column_and_type.trim();
		if (column_and_type.endsWith(","))
			column_and_type = column_and_type.substring(0,
					column_and_type.length() - 1);
		return column_and_type;
	}

	/**
	 * Maps the three Esri geometry names to enum values. Any other name, including multipoint, is
	 * logged and yields null, even though geometryTypeToEsri does produce a multipoint name.
	 */
	public static Geometry.Type parseGeometryType(String geomType) {
		Geometry.Type type = null;
		if (geomType.equals("esriGeometryPoint")) {
			type = Geometry.Type.Point;
		} else if (geomType.equals("esriGeometryPolyline")) {
			type = Geometry.Type.Polyline;
		} else if (geomType.equals("esriGeometryPolygon")) {
			type = Geometry.Type.Polygon;
		} else {
			Log.e(OfflineConstants.LOG_TAG, "Unsupported esriGeomType");
		}
		return type;
	}

	/**
	 * Converts from esriDBTypes into SQL types.
	 */
	public static String toSqlType(String esriDBTYPE) {
		// Stays null, after an error is logged, for any type not listed. Dates are stored as INT,
		// and the OID field becomes the table's primary key.
		String sql_type = null;
		if (esriDBTYPE.equals("esriFieldTypeInteger")) {
			sql_type = "INT";
		} else if (esriDBTYPE.equals("esriFieldTypeSmallInteger")) {
			sql_type = "INT";
		} else if (esriDBTYPE.equals("esriFieldTypeGlobalID")) {
			sql_type = "TEXT";
		} else if (esriDBTYPE.equals("esriFieldTypeOID")) {
			sql_type = "INT PRIMARY KEY";
		} else if (esriDBTYPE.equals("esriFieldTypeDouble")) {
			sql_type = "DOUBLE";
		} else if (esriDBTYPE.equals("esriFieldTypeSingle")) {
			sql_type = "DOUBLE";
		} else if (esriDBTYPE.equals("esriFieldTypeString")) {
			sql_type = "TEXT";
		} else if (esriDBTYPE.equals("esriFieldTypeGUID")) {
			sql_type = "TEXT";
		} else if (esriDBTYPE.equals("esriFieldTypeGeometry")) {
			sql_type = "BLOB";
		} else if (esriDBTYPE.equals("esriFieldTypeBlob")) {
			sql_type = "BLOB";
		} else if (esriDBTYPE.equals("esriFieldTypeDate")) {
			sql_type = "INT";
		} else {
			Log.e(OfflineConstants.LOG_TAG, "Unsupported esriDbType");
		}
		return sql_type;
	}

	/**
	 * Returns null for any type other than the four listed, such as Envelope.
	 */
	public static String geometryTypeToEsri(Geometry.Type geometryType) {
		String esriGeometryType = null;
		if (geometryType == Geometry.Type.Point) {
			esriGeometryType = "esriGeometryPoint";
		} else if (geometryType == Geometry.Type.Polyline) {
			esriGeometryType = "esriGeometryPolyline";
		} else if (geometryType == Geometry.Type.Polygon) {
			esriGeometryType = "esriGeometryPolygon";
		} else if (geometryType == Geometry.Type.MultiPoint) {
			esriGeometryType = "esriGeometryMultipoint";
		}
		return esriGeometryType;
	}

	/*
	 * Client-side SE_SHAPE creation.
	 */
	public static SgShape buildSgShape(Geometry esri,
			SgCoordRef spatialReference) {
		/* Create a empty shape object */
		SgShape shape = null;
		// Every exception is printed and swallowed, and the caller gets null. Types other than
		// those below yield an empty shape.
		try {
			SgSimpleShapePoint[] sdepoints;
			shape = SgShape.create(spatialReference);

			if (esri instanceof Point) {

				Point point = (Point) esri;
				int pnts = 1;

				sdepoints = new SgSimpleShapePoint[pnts];

				sdepoints[0] = new SgSimpleShapePoint(point.getX(), point.getY());

				shape.generatePoint(sdepoints.length, sdepoints, null, null);
			} else if (esri instanceof Polyline || esri instanceof Polygon) {

				/*
				 * cannot determine precise amount of points for array in
				 * advance. Need to determine path indices as well. Therefore
				 * sequenced points will be used.
				 */
				ArrayList<SgSimpleShapePoint> points = new ArrayList<SgSimpleShapePoint>();
				// Running count of points emitted for earlier paths, so each value added to
				// indices is the offset of a path's first point in the flat point list.
				int previousSize = 0;
				ArrayList<Integer> indices = new ArrayList<Integer>();

				SegmentIterator geom_segIt = null;

				/* get the Segmentiterator from the esri shape */
				if (esri instanceof Polyline) {
					Polyline this_polyline = (Polyline) esri;
					geom_segIt = this_polyline.querySegmentIterator();

				} else if (esri instanceof Polygon) {
					Polygon this_polygon = (Polygon) esri;
					geom_segIt = this_polygon.querySegmentIterator();
				}

				// Example: a polygon with two rings of four segments each emits 1 + 4 = 5 points
				// per ring. indices becomes [0, 5] and the point list holds 10 points.
				while (geom_segIt.nextPath()) {
					indices.add(previousSize);
					/*
					 * points of the current path: the start point of the first
					 * segment, then the end point of every segment
					 */
					List<Point> loopLst = new ArrayList<Point>();
					while (geom_segIt.hasNextSegment()) {
						Segment geomSeg = geom_segIt
								.nextSegment();
						Point fromPoint = new Point(geomSeg.getStartX(),
								geomSeg.getStartY());
						Point toPoint = new Point(geomSeg.getEndX(),
								geomSeg.getEndY());
						// Only the first segment of a path contributes its start point. Every
						// later segment starts where the previous one ended, so adding both ends
						// would duplicate vertices.
						if (loopLst.size() == 0) {
							points.add(new SgSimpleShapePoint(fromPoint.getX(),
									fromPoint.getY()));
							loopLst.add(fromPoint);
						}
						points.add(new SgSimpleShapePoint(toPoint.getX(), toPoint
								.getY()));
						loopLst.add(toPoint);

					}
					previousSize += loopLst.size();
				}

				/*
				 * convert the indices where each path starts into an int array
				 */

				Integer[] pathBoundaryArray = new Integer[indices.size()];
				indices.toArray(pathBoundaryArray);
				// Unboxes the path offsets, because the SDE generate calls take a primitive int
				// array.
				int[] indiceArray = new int[pathBoundaryArray.length];
				for (int i = 0; i < indiceArray.length; i++) {
					indiceArray[i] = pathBoundaryArray[i];
				}
				points.trimToSize();
				SgSimpleShapePoint[] pointsArray = new SgSimpleShapePoint[points
						.size()];
				points.toArray(pointsArray);

				if (esri instanceof Polyline) {
					// The path count comes from the geometry itself and must match the number of
					// offsets collected, since nextPath was called once per path.
					shape.generateLine(pointsArray.length,
							((Polyline) esri).getPathCount(), indiceArray,
							pointsArray, null, null);

				} else if (esri instanceof Polygon) {
					shape.generatePolygon(pointsArray.length,
							((Polygon) esri).getPathCount(), indiceArray,
							pointsArray, null, null);

				}

			} else if (esri instanceof Envelope) {
				Envelope esriEnvelope = (Envelope) esri;

				// Five points trace the rectangle clockwise in a y-up plane and repeat the first
				// corner, so the ring is explicitly closed.
				SgSimpleShapePoint[] pointsArray = {
						new SgSimpleShapePoint(esriEnvelope.getXMin(), esriEnvelope.getYMin()),
						new SgSimpleShapePoint(esriEnvelope.getXMin(), esriEnvelope.getYMax()),
						new SgSimpleShapePoint(esriEnvelope.getXMax(), esriEnvelope.getYMax()),
						new SgSimpleShapePoint(esriEnvelope.getXMax(), esriEnvelope.getYMin()),
						new SgSimpleShapePoint(esriEnvelope.getXMin(), esriEnvelope.getYMin()) };

				// Five points in one part whose only path starts at offset 0.
				shape.generatePolygon(5, 1, new int[] { 0 }, pointsArray,
						null, null);

			}

		} catch (Exception e) {
			e.printStackTrace();
			shape = null;
		}

		return shape;
	}

}
