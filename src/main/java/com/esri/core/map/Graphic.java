package com.esri.core.map;

import com.esri.android.map.InfoTemplate;
import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents Graphic object and its underlying data in the
 * GraphicsLayer.
 */
public class Graphic implements Serializable {

  private static final long serialVersionUID = 1L;

  private Symbol symbol = null;

  private InfoTemplate infoTemplate = null;

  private Geometry geometry;

  /**
   * Single calls from several threads are serialized by the synchronized wrapper. A read followed
   * by a write is still two separate calls.
   */
  protected final Map<String, Object> attributes = Collections
      .synchronizedMap(new HashMap<String, Object>());

  public Graphic() {

  }

  public Graphic(Geometry geometry) {
    this.geometry = geometry;
  }

  /**
   * Creates a graphic with the given geometry and symbol.
   * 
   * @param geometry
   * @param symbol
   */
  public Graphic(Geometry geometry, Symbol symbol) {
    this.geometry = geometry;
    this.symbol = symbol;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  /** set the value of symbol */
  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  public void setAttributes(Map<String, Object> attrs) {
    // Merges into the existing entries instead of replacing them, so keys that are not in attrs
    // stay. Only a null or empty map clears everything.
    if (attrs != null && attrs.size() > 0) {
      attributes.putAll(attrs);
    } else {
    	attributes.clear();
    	}
  }

  /**
   * 
   * @param key
   * @param value
   */
  public void addAttribute(String key, Object value) {
    attributes.put(key, value);

  }

  /**
   * 
   * @param key
   */
  public void removeAttribute(String key) {
    this.attributes.remove(key);
  }

  /**
   * 
   * @return the names of all attributes
   */
  public String[] getAttributeNames() {
    // Returns a snapshot array that does not follow later changes.
    return this.attributes.keySet().toArray(new String[0]);
  }

  /**
   * 
   * @param key
   * @return the value of the attribute, or null
   */
  public Object getAttributeValue(String key) {
    return this.attributes.get(key);
  }

  /**
   * 
   * @param key
   * @param value
   * @return the previous value of the attribute, or null
   */
  public Object setAttributeValue(String key, Object value) {
	 return this.attributes.put(key, value);
  }

  public void removeAllAttribute() {
    attributes.clear();
  }

  /**
   * 
   * @return InfoTemplate infoTemplate
   */
  public InfoTemplate getInfoTemplate() {
    return infoTemplate;
  }

  /**
   * 
   * @param infoTemplate
   */
  public void setInfoTemplate(InfoTemplate infoTemplate) {
    this.infoTemplate = infoTemplate;
  }

  /**
   * Returns a read-only map of attribute and its value
   * 
   * @return read-only view of the attributes
   */
  public Map<String, Object> getAttributes() {
    // The view shows later changes made through this Graphic. Any write through the view throws
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(attributes);
  }

}
