// Part of the stand-ins for the mapping SDK's feature service client, which can't be had here:
// the service JSON of geometries and features, shared by the query, edit and cache stand-ins.
package com.esri.core.internal.d;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.Segment;
import com.esri.core.geometry.SegmentIterator;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.json.JsonHelper;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Geometries as {x, y}, {paths}, {rings} (each ring closed by repeating its first vertex) or
 * {xmin, ymin, xmax, ymax}; features as {geometry, attributes}.
 */
public class FeatureJson {

	/**
	 * @return the geometry of a JSON geometry, or null for null or an unknown shape
	 */
	public static Geometry geometry(JsonNode node) {
		if (node == null || node.isNull())
			return null;
		if (node.get("x") != null)
			return new Point(node.get("x").getDoubleValue(), node.get("y").getDoubleValue());
		if (node.get("xmin") != null)
			return new Envelope(node.get("xmin").getDoubleValue(), node.get("ymin")
					.getDoubleValue(), node.get("xmax").getDoubleValue(), node.get("ymax")
					.getDoubleValue());
		boolean polygon = node.get("rings") != null;
		JsonNode paths = polygon ? node.get("rings") : node.get("paths");
		if (paths == null)
			return null;
		MultiPath multiPath = polygon ? new Polygon() : new Polyline();
		for (JsonNode path : paths) {
			List<Point2D> points = new ArrayList<Point2D>();
			for (JsonNode xy : path)
				points.add(new Point2D(xy.get(0).getDoubleValue(), xy.get(1).getDoubleValue()));
			int n = points.size();
			if (polygon && n > 1 && points.get(0).coordX == points.get(n - 1).coordX
					&& points.get(0).coordY == points.get(n - 1).coordY)
				n--;
			multiPath.addPath(points.toArray(new Point2D[0]), n, true);
		}
		return multiPath;
	}

	/**
	 * @return the JSON of a geometry, or "null"
	 */
	public static String toJson(Geometry geometry) throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = JsonHelper.createGenerator(writer);
		write(gen, geometry);
		gen.close();
		return writer.toString();
	}

	/**
	 * @return the service's name of the geometry's type, e.g. "esriGeometryEnvelope"
	 */
	public static String type(Geometry geometry) {
		if (geometry instanceof Point)
			return "esriGeometryPoint";
		if (geometry instanceof Envelope)
			return "esriGeometryEnvelope";
		return geometry instanceof Polygon ? "esriGeometryPolygon" : "esriGeometryPolyline";
	}

	static void write(JsonGenerator gen, Geometry geometry) throws IOException {
		if (geometry instanceof Point) {
			gen.writeStartObject();
			gen.writeNumberField("x", ((Point) geometry).getX());
			gen.writeNumberField("y", ((Point) geometry).getY());
			gen.writeEndObject();
		} else if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			gen.writeStartObject();
			gen.writeNumberField("xmin", e.getXMin());
			gen.writeNumberField("ymin", e.getYMin());
			gen.writeNumberField("xmax", e.getXMax());
			gen.writeNumberField("ymax", e.getYMax());
			gen.writeEndObject();
		} else if (geometry instanceof MultiPath) {
			boolean polygon = geometry instanceof Polygon;
			gen.writeStartObject();
			gen.writeArrayFieldStart(polygon ? "rings" : "paths");
			SegmentIterator it = ((MultiPath) geometry).querySegmentIterator();
			while (it.nextPath()) {
				gen.writeStartArray();
				Point2D start = it.getPathStart();
				if (start != null)
					writeXY(gen, start.coordX, start.coordY);
				// A polygon's last segment ends at the ring's first vertex, which closes the ring.
				while (it.hasNextSegment()) {
					Segment segment = it.nextSegment();
					writeXY(gen, segment.getEndX(), segment.getEndY());
				}
				gen.writeEndArray();
			}
			gen.writeEndArray();
			gen.writeEndObject();
		} else {
			gen.writeNull();
		}
	}

	private static void writeXY(JsonGenerator gen, double x, double y) throws IOException {
		gen.writeStartArray();
		gen.writeNumber(x);
		gen.writeNumber(y);
		gen.writeEndArray();
	}

	/**
	 * @return the JSON array of the features
	 */
	public static String toJson(Graphic[] graphics) throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = JsonHelper.createGenerator(writer);
		gen.writeStartArray();
		for (Graphic g : graphics) {
			gen.writeStartObject();
			gen.writeFieldName("geometry");
			write(gen, g.getGeometry());
			gen.writeObjectFieldStart("attributes");
			for (Map.Entry<String, Object> e : g.getAttributes().entrySet()) {
				Object v = e.getValue();
				if (v == null)
					gen.writeNullField(e.getKey());
				else if (v instanceof Integer || v instanceof Long)
					gen.writeNumberField(e.getKey(), ((Number) v).longValue());
				else if (v instanceof Number)
					gen.writeNumberField(e.getKey(), ((Number) v).doubleValue());
				else if (v instanceof Boolean)
					gen.writeBooleanField(e.getKey(), (Boolean) v);
				else
					gen.writeStringField(e.getKey(), v.toString());
			}
			gen.writeEndObject();
			gen.writeEndObject();
		}
		gen.writeEndArray();
		gen.close();
		return writer.toString();
	}

	/**
	 * @return the value of a JSON attribute: Integer or Long for whole numbers, Double, String,
	 *         Boolean or null
	 */
	public static Object value(JsonNode v) {
		if (v == null || v.isNull())
			return null;
		if (v.isIntegralNumber()) {
			long l = v.getLongValue();
			if (l == (int) l)
				return Integer.valueOf((int) l);
			return Long.valueOf(l);
		}
		if (v.isNumber())
			return v.getDoubleValue();
		if (v.isBoolean())
			return v.getBooleanValue();
		return v.getValueAsText();
	}

	/**
	 * Reads a query answer: its features, or, for an ids-only answer, one feature per object id
	 * holding only that id.
	 */
	public static FeatureSet featureSet(JsonNode answer) {
		JsonNode sr = answer.get("spatialReference");
		SpatialReference spatialReference = sr == null ? null : SpatialReference
				.create(JsonHelper.readInt(sr, "wkid", 0));
		List<Graphic> graphics = new ArrayList<Graphic>();
		JsonNode ids = answer.get("objectIds");
		if (ids != null) {
			String idField = JsonHelper.readString(answer, "objectIdFieldName");
			for (JsonNode id : ids) {
				Graphic g = new Graphic();
				g.addAttribute(idField, value(id));
				graphics.add(g);
			}
		} else if (answer.get("features") != null) {
			for (JsonNode feature : answer.get("features")) {
				Graphic g = new Graphic(geometry(feature.get("geometry")));
				Map<String, Object> attributes = new HashMap<String, Object>();
				JsonNode attrs = feature.get("attributes");
				if (attrs != null)
					for (Iterator<Map.Entry<String, JsonNode>> it = attrs.getFields(); it.hasNext();) {
						Map.Entry<String, JsonNode> e = it.next();
						attributes.put(e.getKey(), value(e.getValue()));
					}
				g.setAttributes(attributes);
				graphics.add(g);
			}
		}
		return new FeatureSet(graphics.toArray(new Graphic[0]), spatialReference);
	}
}
