package com.esri.core.map;

import com.esri.core.io.EsriServiceException;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * This class is used as java class representation of field model.
 * 
 * A field is read from an object with key/value pairs:
<ul>
<li> - name: the name of the field.
<li> - type: the field type, one of the values accepted by validFieldType.
<li> - alias: name of the field that can be used for display purposes.
<li> - editable: whether or not the attribute field can be edited.
<li> - domain
<li> - length
</ul>
 */

public class Field implements Serializable  
{
	private static final long serialVersionUID = 1L;

	private Domain domain = null;
	
    private String name;
	
	private String alias;
	
	private String fieldType;
	
	private boolean editable;
	
	private int length;

	/**
	 * Leaves every member null, false or 0 and skips the name and type checks.
	 */
	public Field() {
	}
	
	/**
	 * This is a constructor that passes a String name, String alias, String type, Domain
	 * domain to define an object of type Field.
	 * 
	 * @param name - A string type variable that represents the target name to be assigned.
	 * @param alias - A string type variable that represents the target alias to be assigned.
	 * @param type - A string type variable that represents the target type to be assigned.
	 * @param domain - A domain type variable that represents the target domain to be assigned.
	 */
	public Field(String name, String alias, String type, Domain domain) throws Exception {
		this.name = name;
		// A null name throws NullPointerException here, before the type is checked. An empty name
		// is rejected, but alias may be null or empty.
		if(this.name.equals(""))
			throw new EsriServiceException("Field Name Empty Exception");
		this.alias = alias;
		this.fieldType = type;
		// The type is stored before it is checked, but the throw discards the object, so these
		// constructors never return a Field with an unlisted type. A null type also fails.
		if (! validFieldType(type)) {
			throw new EsriServiceException("Invalid field type: " + type);
		}
		this.domain = domain;
	}
	

	/**
	 * This is a constructor that passes a String name, String alias, String type to
	 * define an object of type Field.
	 * 
	 * @param name - A string type variable that represents the target name to be assigned.
	 * @param alias - A string type variable that represents the target alias to be assigned.
	 * @param type - A string type variable that represents the target type to be assigned.
	 */
	public Field(String name, String alias, String type) throws Exception {
		this(name, alias, type, null);
	}

	
	/**
	 * This overridden method that returns a string along with the name, alias, fieldType, 
	 * and domain of the object.
	 * 
	 * @return strField - The formatted string that contains the values detailed within the description.
	 */
	@Override
	public String toString() {
		String strField;
		strField = "Field: [ name: " + name +
				", alias: " + alias +
				", fieldType: " + fieldType + 
				", Domain: " + getDomain() + " ]";
		return strField;
	}

	//Getters
	/**
	 * This is a getter method that will return the name of the object.
	 * 
	 * @return name - A string type variable that represents the name of the object.
	 */
	public String getName() {
		return name;
	}

	/**
	 * This is a getter method that will return the alias of the object.
	 * 
	 * @return alias - A string type variable that represents the alias of the object.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * This is a getter method that will return the fieldType of the object.
	 * 
	 * @return fieldType - A string type variable that represents the fieldType of the object.
	 */
	public String getFieldType() {
		return fieldType;
	}
	/**
	 * This is a getter method that will return the editable of the object.
	 * 
	 * @return editable - An boolean type variable that represents the editable of the object.
	 */
	public boolean isEditable() {
		return editable;
	}
	/**
	 * This is a getter method that will return the length of the object.
	 * 
	 * @return length - An integer type variable that represents the length of the object.
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * This is a setter method that will set the value of length within the object.
	 * 
	 * @param len - A integer type variable that contains target value.
	 */
	public void setLength(int len){
		length = len;
	}
	/**
	 * This is a getter method to return the domain of the Field object.
	 * 
	 * @return domain - A domain type variable that represents the domain of the Field object.
	 */
	public Domain getDomain(){
		return domain;
	}

	/**
	 * This is a getter method that will return this object as a Field object from a parsed json stream.
	 * 
	 * @param jp - A JsonParser type variable positioned at the start of the field object.
	 * @return field - A Field type variable read from the json stream, or null if the parser is not at an object.
	 */
	public static Field fromJson(JsonParser jp) throws Exception {
		// Returns null rather than throwing when the parser is not on START_OBJECT, so callers
		// must check for null. Fields whose keys are missing stay null.
		Field field = null;
		
		if(jp.getCurrentToken()!=JsonToken.START_OBJECT)
			return null;
		
		field = new Field();
		// Each pass expects the parser on a key and then moves it to that key's value. The loop
		// ends at the closing brace of this object.
		while(jp.nextToken()!=JsonToken.END_OBJECT){
			
		
			String fieldname = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			
			if("name".equals(fieldname)){
				field.name = jp.getText();
			}else if("type".equals(fieldname)){
				field.fieldType = jp.getText();
			}else if("alias".equals(fieldname)){
				field.alias = jp.getText();
			}else if("editable".equals(fieldname)){
				// Keys other than the six listed are ignored. A "type" read here is not checked by
				// validFieldType, unlike in the constructors. "editable" and "length" stay false
				// and 0 when absent.
				field.editable = jp.getBooleanValue();
			}else if("length".equals(fieldname)){
				field.length = jp.getIntValue();
			}else if("domain".equals(fieldname)){
				// Domain.fromJson gets the parser on the value's first token. It has to leave the
				// parser on that value's last token, so that the next nextToken lands on the
				// following key.
				field.domain = Domain.fromJson(jp);
			}else{
				// an unlisted object or array value is stepped over whole
				jp.skipChildren();
			}
		}
		return field;
	}
	
	/**
	 * Exact, case-sensitive match against the listed names. Null and any other spelling give
	 * false.
	 */
	public static boolean validFieldType(String fieldType) {
		return "esriFieldTypeInteger".equals(fieldType)
				|| "esriFieldTypeSmallInteger".equals(fieldType)
				|| "esriFieldTypeDouble".equals(fieldType)
				|| "esriFieldTypeSingle".equals(fieldType)
				|| "esriFieldTypeString".equals(fieldType)
				|| "esriFieldTypeDate".equals(fieldType)
				|| "esriFieldTypeGeometry".equals(fieldType)
				|| "esriFieldTypeOID".equals(fieldType)
				|| "esriFieldTypeBlob".equals(fieldType)
				|| "esriFieldTypeGlobalID".equals(fieldType)
				|| "esriFieldTypeGUID".equals(fieldType);
	}
}
