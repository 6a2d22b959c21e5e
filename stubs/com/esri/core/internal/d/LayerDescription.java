// Stand-in for the mapping SDK's feature layer description, which can't be had here: written from
// its callers in ArcGISFeatureLayer (the getters' meanings follow their use there).
package com.esri.core.internal.d;

import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.json.JsonHelper;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What a feature service layer says of itself (url?f=json).
 */
public class LayerDescription {
	String type;
	String capabilities;
	String displayField;
	MapGeometry extent;
	Field[] fields;
	String geometryType;
	String globalIdField;
	List<FeatureTemplate> templates;
	FeatureType[] types;
	String objectIdField;
	String typeIdField;
	boolean hasAttachments;
	DrawingInfo drawingInfo;
	String definitionExpression;

	/**
	 * Reads the description at the parser's START_OBJECT.
	 *
	 * @throws EsriServiceException when the answer is a service error
	 */
	public static LayerDescription fromJson(JsonParser jp) throws Exception {
		LayerDescription info = new LayerDescription();
		List<Field> fields = new ArrayList<Field>();
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("fields".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY)
					fields.add(Field.fromJson(jp));
				continue;
			}
			JsonNode v = JsonHelper.readTree(jp);
			if ("error".equals(name))
				throw new EsriServiceException(JsonHelper.readString(v, "message"));
			else if ("type".equals(name))
				info.type = v.getTextValue();
			else if ("capabilities".equals(name))
				info.capabilities = v.getTextValue();
			else if ("displayField".equals(name))
				info.displayField = v.getTextValue();
			else if ("extent".equals(name)) {
				JsonNode sr = v.get("spatialReference");
				info.extent = new MapGeometry(FeatureJson.geometry(v), sr == null ? null
						: SpatialReference.create(JsonHelper.readInt(sr, "wkid", 0)));
			} else if ("geometryType".equals(name))
				info.geometryType = v.getTextValue();
			else if ("globalIdField".equals(name))
				info.globalIdField = v.getTextValue();
			else if ("templates".equals(name))
				info.templates = templates(v);
			else if ("types".equals(name)) {
				List<FeatureType> types = new ArrayList<FeatureType>();
				for (JsonNode t : v)
					types.add(new FeatureType(templates(t.get("templates")).toArray(
							new FeatureTemplate[0])));
				info.types = types.toArray(new FeatureType[0]);
			} else if ("objectIdField".equals(name))
				info.objectIdField = v.getTextValue();
			else if ("typeIdField".equals(name))
				info.typeIdField = v.getTextValue();
			else if ("hasAttachments".equals(name))
				info.hasAttachments = v.getBooleanValue();
			else if ("drawingInfo".equals(name))
				info.drawingInfo = new DrawingInfo(v);
			else if ("definitionExpression".equals(name))
				info.definitionExpression = v.getTextValue();
		}
		info.fields = fields.toArray(new Field[0]);
		return info;
	}

	private static List<FeatureTemplate> templates(JsonNode list) {
		List<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();
		if (list != null)
			for (JsonNode t : list) {
				Map<String, Object> prototype = new HashMap<String, Object>();
				JsonNode attrs = t.path("prototype").get("attributes");
				if (attrs != null)
					for (Iterator<Map.Entry<String, JsonNode>> it = attrs.getFields(); it.hasNext();) {
						Map.Entry<String, JsonNode> e = it.next();
						prototype.put(e.getKey(), FeatureJson.value(e.getValue()));
					}
				templates.add(new FeatureTemplate(prototype));
			}
		return templates;
	}

	/** @return the layer type ("Feature Layer" or "Table") */
	public String getType() {
		return type;
	}

	/** @return the capabilities, e.g. "Query,Editing" */
	public String getCapabilities() {
		return capabilities;
	}

	/** @return the display field */
	public String getDisplayField() {
		return displayField;
	}

	/** @return the extent with its spatial reference */
	public MapGeometry getExtent() {
		return extent;
	}

	/** @return the fields */
	public Field[] getFields() {
		return fields;
	}

	/** @return the geometry type, e.g. "esriGeometryPoint" */
	public String getGeometryType() {
		return geometryType;
	}

	/** @return the global id field */
	public String getGlobalIdField() {
		return globalIdField;
	}

	/** @return the layer's templates */
	public List<FeatureTemplate> getTemplates() {
		return templates;
	}

	/** @return the feature types */
	public FeatureType[] getTypes() {
		return types;
	}

	/** @return the object id field */
	public String getObjectIdField() {
		return objectIdField;
	}

	/** @return the type id field */
	public String getTypeIdField() {
		return typeIdField;
	}

	/** @return whether features have attachments */
	public boolean hasAttachments() {
		return hasAttachments;
	}

	/** @return the drawing info (renderer) */
	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	/** @return the default definition expression */
	public String getDefinitionExpression() {
		return definitionExpression;
	}
}
