// Stand-in for the mapping SDK's local feature cache, which can't be had here: written from its
// callers in ArcGISFeatureLayer (see the method comments for each call's meaning).
package com.esri.android.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.d.FeatureJson;
import com.esri.core.internal.d.LayerDescription;
import com.esri.core.internal.d.SpatialFilter;
import com.esri.core.internal.json.JsonHelper;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the fetched features of each layer in an SQLite table named by the layer's cache key: one
 * column per attribute field (the object id field is the primary key, so a feature fetched again
 * replaces its row), the geometry's JSON and its bounding box. Reads filter with the caller's
 * where clause and by intersection with a geometry.
 */
public class FeatureCache {
	private static final String GEOMETRY = "_geometry";

	private final SQLiteOpenHelper helper;
	private final Map<String, Field[]> fields = new ConcurrentHashMap<String, Field[]>();
	private final Map<String, String> idFields = new ConcurrentHashMap<String, String>();
	private final Map<String, SpatialReference> spatialReferences = new ConcurrentHashMap<String, SpatialReference>();

	public FeatureCache(Context context) {
		helper = new SQLiteOpenHelper(context, "featurecache.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static boolean stored(Field field) {
		String t = field.getFieldType();
		return !"esriFieldTypeGeometry".equals(t) && !"esriFieldTypeBlob".equals(t);
	}

	/**
	 * @return true if a table for the key exists
	 */
	public boolean exists(String key) {
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { key });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Drops the key's table and its features.
	 */
	public void drop(String key) {
		helper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + quote(key));
	}

	/**
	 * Creates the key's table for the fields of the layer description (if it does not exist).
	 */
	public void create(String key, LayerDescription info) throws FeatureCacheException {
		try {
			Field[] layerFields = info.getFields() == null ? new Field[0] : info.getFields();
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(key))
					.append(" (");
			for (Field field : layerFields) {
				if (!stored(field))
					continue;
				sql.append(quote(field.getName())).append(' ').append(sqlType(field));
				if (field.getName().equals(info.getObjectIdField()))
					sql.append(" PRIMARY KEY");
				sql.append(", ");
			}
			sql.append(GEOMETRY).append(" TEXT, _xmin REAL, _ymin REAL, _xmax REAL, _ymax REAL)");
			helper.getWritableDatabase().execSQL(sql.toString());
			fields.put(key, layerFields);
			if (info.getObjectIdField() != null)
				idFields.put(key, info.getObjectIdField());
		} catch (RuntimeException e) {
			throw new FeatureCacheException("Cannot create the feature cache " + key, e);
		}
	}

	private static String sqlType(Field field) {
		String t = field.getFieldType();
		if ("esriFieldTypeOID".equals(t) || "esriFieldTypeInteger".equals(t)
				|| "esriFieldTypeSmallInteger".equals(t) || "esriFieldTypeDate".equals(t))
			return "INTEGER";
		if ("esriFieldTypeDouble".equals(t) || "esriFieldTypeSingle".equals(t))
			return "REAL";
		return "TEXT";
	}

	/**
	 * Writes the features in the key's table, or updates the fields they hold of those already
	 * there. Nothing is written before the table was created.
	 */
	public void write(String key, FeatureSet featureSet) {
		Field[] layerFields = fields.get(key);
		if (layerFields == null || featureSet.getGraphics() == null)
			return;
		if (featureSet.getSpatialReference() != null)
			spatialReferences.put(key, featureSet.getSpatialReference());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Graphic g : featureSet.getGraphics()) {
				ContentValues values = new ContentValues();
				for (Field field : layerFields) {
					if (!stored(field) || !g.getAttributes().containsKey(field.getName()))
						continue;
					Object v = g.getAttributeValue(field.getName());
					if (v == null)
						values.putNull(field.getName());
					else if (v instanceof Number && "REAL".equals(sqlType(field)))
						values.put(field.getName(), ((Number) v).doubleValue());
					else if (v instanceof Number && "INTEGER".equals(sqlType(field)))
						values.put(field.getName(), ((Number) v).longValue());
					else
						values.put(field.getName(), v.toString());
				}
				Geometry geometry = g.getGeometry();
				Envelope2D box = new Envelope2D();
				if (geometry != null && !geometry.isEmpty())
					geometry.queryEnvelope2D(box);
				if (!box.isEmpty()) {
					values.put(GEOMETRY, FeatureJson.toJson(geometry));
					values.put("_xmin", box.xmin);
					values.put("_ymin", box.ymin);
					values.put("_xmax", box.xmax);
					values.put("_ymax", box.ymax);
				}
				// A cached feature keeps the attributes that this fetch did not return.
				String id = idFields.get(key);
				if (id == null || !values.containsKey(id) || db.update(quote(key), values, quote(id) + " = ?",
						new String[] { values.getAsString(id) }) == 0)
					db.insertWithOnConflict(quote(key), null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write the feature cache " + key, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads the cached features that match the where clause (SQL over the field names; null for
	 * all) and intersect the filter's geometry (null for all), with the given fields (null, empty
	 * or "*" for all).
	 */
	public FeatureSet query(String key, String where, SpatialFilter filter, List<String> outFields) throws FeatureCacheException {
		Field[] layerFields = fields.get(key);
		if (layerFields == null)
			throw new FeatureCacheException("No feature cache " + key, null);
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(key));
		List<String> args = new ArrayList<String>();
		List<String> conditions = new ArrayList<String>();
		if (where != null && where.trim().length() > 0)
			conditions.add("(" + where + ")");
		Envelope2D box = filter == null ? null : filter.envelope();
		if (box != null) {
			conditions.add("_xmax >= ? AND _xmin <= ? AND _ymax >= ? AND _ymin <= ?");
			args.addAll(Arrays.asList(String.valueOf(box.xmin), String.valueOf(box.xmax),
					String.valueOf(box.ymin), String.valueOf(box.ymax)));
		}
		if (!conditions.isEmpty())
			sql.append(" WHERE ").append(String.join(" AND ", conditions));
		boolean all = outFields == null || outFields.isEmpty() || outFields.contains("*");
		List<Graphic> graphics = new ArrayList<Graphic>();
		try {
			Cursor c = helper.getReadableDatabase().rawQuery(sql.toString(),
					args.toArray(new String[0]));
			try {
				while (c.moveToNext()) {
					int g = c.getColumnIndex(GEOMETRY);
					Geometry geometry = c.isNull(g) ? null : FeatureJson.geometry(JsonHelper
							.readTree(c.getString(g)));
					if (filter != null && !filter.intersects(geometry))
						continue;
					Map<String, Object> attributes = new HashMap<String, Object>();
					for (Field field : layerFields) {
						int col = c.getColumnIndex(field.getName());
						if (col < 0 || !(all || outFields.contains(field.getName())))
							continue;
						attributes.put(field.getName(), value(c, col, field));
					}
					Graphic graphic = new Graphic(geometry);
					graphic.setAttributes(attributes);
					graphics.add(graphic);
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new FeatureCacheException("Cannot read the feature cache " + key, e);
		}
		return new FeatureSet(graphics.toArray(new Graphic[0]), spatialReferences.get(key));
	}

	/**
	 * @return the column's value: Integer for id and integer fields, Long for dates, Double for
	 *         real fields, String otherwise, null for SQL NULL
	 */
	private static Object value(Cursor c, int col, Field field) {
		if (c.isNull(col))
			return null;
		String t = field.getFieldType();
		if ("esriFieldTypeDate".equals(t))
			return c.getLong(col);
		String type = sqlType(field);
		if ("INTEGER".equals(type))
			return c.getInt(col);
		if ("REAL".equals(type))
			return c.getDouble(col);
		return c.getString(col);
	}
}
