// Stand-in for the mapping SDK's portal group, which can't be had here: written from its caller
// User, which reads a user's groups.
package com.esri.core.internal.catalog;

import com.esri.core.internal.json.JsonHelper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A portal group: its id and owner.
 */
public class Group implements PageableResultType {
	private String id;
	private String ownerName;
	private User owner;

	/**
	 * Reads the group object at the parser's START_OBJECT and leaves the parser on its END_OBJECT.
	 */
	@Override
	public boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) throws Exception {
		JsonNode node = JsonHelper.readTree(jp);
		id = JsonHelper.readString(node, "id");
		ownerName = JsonHelper.readString(node, "owner");
		return true;
	}

	public String getId() {
		return id;
	}

	/**
	 * Takes the user as the owner if the group names the user as its owner.
	 */
	public void testAndSetOwner(User user) {
		if (ownerName != null && ownerName.equals(user.getUserName()))
			owner = user;
	}
}
