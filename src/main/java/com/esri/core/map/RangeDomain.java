package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 *  This class represents attribute field domains. It is used to specify minimum and maximum values for a given attribute.
 *  <p/> Domain contains a minValue and maxValue pair
 *
 */
public class RangeDomain extends Domain {

	private static final long serialVersionUID = 1L;

	/**
	 * Bounds are kept as the JSON text, whatever its JSON type. No numeric comparison is made
	 * here.
	 */
	private String minValue;
	private String maxValue;

	
	/**
	 * This constructor will set domainName, minValue, and maxValue requested. 
	 * @param name - A String type variable that represents the domain that will be assigned to the object.
	 * @param min - A String type variable that represents the min value that will be assigned to the object.
	 * @param max - A String type variable that represents the max value that will be assigned to the object.
	 */
	public RangeDomain(String name, String min, String max) {
		// domainName comes from Domain. RangeDomain.fromJson never sets it; Domain.fromJson does.
		this.domainName = name;
		this.minValue = min;
		this.maxValue = max;
	}
	
	/**
	 * Default constructor of RangeDomain class
	 */
	public RangeDomain() {}
	
	/**
	 * This is a getter method that returns the minValue set in the constructor.
	 * @return minValue - A String type variable that represent the minValue that was instantiated
	 * by the constructor method.
	 */
	public String getMinValue() {
		return minValue;
	}

	/**
	 * This is a getter method that returns the maxValue set in the constructor.
	 * @return maxValue - A String type variable that represent the maxValue that was
	 * instantiated by the constructor method.
	 */
	public String getMaxValue() {
		return maxValue;
	}
	
	
	/**
	 * This is a overrode method that will form a string with such as domainName, 
	 * minValue, maxValue. 
	 * @return strField - A String type variable that represents the results concatenation.
	 */
	@Override
	public String toString() {
		String strField;
		strField = "RangeDomain: [ domainName:" + domainName +
				", minValue:" + minValue +
				", maxValue:" + maxValue + " ]";
		return strField;
	}
	
	/**
	 * This is a static method that returns a custom type based on RangeDomain class.
	 * @param jp - A JsonParser type variable in which is passed upon invoking this static method.
	 * @return domain - A RangeDomain type variable read from the parser, or null if it is not at an array.
	 * @throws Exception Due to multiple operations placed this method body that could
	 *             potentially produce exceptions, any encountered exception will be
	 *             raised.
	 */
	public static RangeDomain fromJson(JsonParser jp) throws Exception {
		RangeDomain domain = new RangeDomain();
		
		// The parser must be on START_ARRAY of the range value. The loop stops on the matching
		// END_ARRAY.
		if(jp.getCurrentToken()!=JsonToken.START_ARRAY)
			return null;
		
		// Reads values in pairs, first min, then max. For example, [0, 100] gives min "0" and max
		// "100". With more pairs, later ones overwrite earlier ones.
		while(jp.nextToken()!=JsonToken.END_ARRAY){
			domain.minValue = jp.getText();
			jp.nextToken();
			domain.maxValue = jp.getText();
		}
		return domain;
	}
}
