// Stand-in for the mapping SDK's attribute domain, which can't be had here: written from its
// callers (Field, RangeDomain).
package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

/**
 * The set of values a field may take: its name, and for a range domain its bounds.
 */
public class Domain implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String domainName;

	/**
	 * Reads the domain at the parser's current token and leaves the parser on its last token.
	 *
	 * @return the domain, or null for a JSON null
	 */
	public static Domain fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		Domain domain = null;
		String domainName = null;
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("name".equals(name))
				domainName = jp.getText();
			else if ("range".equals(name))
				domain = RangeDomain.fromJson(jp);
			else
				jp.skipChildren();
		}
		// A coded-value domain becomes a bare named Domain in this stub, while the SDK reads it as
		// a CodedValueDomain.
		if (domain == null)
			domain = new Domain();
		domain.domainName = domainName;
		return domain;
	}
}
