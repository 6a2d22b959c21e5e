// Stand-in for the mapping SDK's portal, which can't be had here: written from its callers
// (WebMap, Item, User).
package com.esri.core.internal.catalog;

import com.esri.core.internal.json.JsonHelper;
import com.esri.core.internal.net.http.JsonRequester;

import java.net.URL;
import java.util.HashMap;

/**
 * A portal at a URL, with the token of a signed-in user.
 */
public class Catalog {
	private final URL url;
	private String userToken;

	public Catalog(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * @return the token from signIn, or null before it
	 */
	public String getUserToken() {
		return userToken;
	}

	/**
	 * Asks the portal's generateToken resource for a token for the user.
	 */
	public void signIn(String userName, String password) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", userName);
		params.put("password", password);
		params.put("referer", url.toString());
		userToken = JsonHelper.readString(
				JsonRequester.request(url + "/sharing/generateToken", params, true), "token");
		if (userToken == null)
			throw new CatalogException("No token for " + userName);
	}
}
