/*
 * Loads a web map definition as JSON from an item's /data URL and parses its operational layers,
 * base map and version into fields. The three public constructors differ in how they build that
 * URL and token: one takes a pasted item URL and can sign in, one takes an Item with its Catalog,
 * and one takes an item id with a Catalog. Each hands the response parser to parseDefinition, and
 * any failure is rethrown as a CatalogException.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.net.http.JsonRequester;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a web map stored as an item in a catalog.
 */
public class WebMap implements ItemData {

    Catalog catalog;
    BaseMap baseMap;
    List<WebMapLayer> operationalLayers;
    String version;
    /**
     * Null when the map is built from an item id, because that constructor does not set it.
     */
    Item item;

    @Override
    public Item getInfo()
    {
        return item;
    }

    public BaseMap getBaseMap()
    {
        return baseMap;
    }

    public List<WebMapLayer> getOperationalLayers()
    {
        return operationalLayers;
    }

    public String getVersion()
    {
        return version;
    }

    protected WebMap() {

    }

    public WebMap(URL resolverUrl, String userName, String password) throws CatalogException {

        try {

            // Assume that the user have provided a complete url that can be resolved into an item
            String urlStr = resolverUrl.toString();
            String userToken = null;

            // A token already in the URL takes priority; the credentials are used only when the
            // URL has none.
            if (urlStr.contains("token=")) {
                userToken = extractQueryParam(urlStr, "token=");
            }

            Catalog catalog = null;
            // Sign-in happens only when both name and password are non-empty. Otherwise catalog
            // stays null and is passed to the Item as null.
            if (userToken == null && userName != null && !userName.equals("") && password != null
                    && !password.equals("")) {
                catalog = new Catalog(new URL("https://www.arcgis.com"));
                catalog.signIn(userName, password);
                userToken = catalog.getUserToken();
            }

            String infoUrl = null;
            if (urlStr.contains("?id=")) {
                infoUrl = "https://www.arcgis.com/sharing/content/items/"
                        + extractQueryParam(urlStr, "id=");
            } else {
                // The query (a token goes along as a parameter) is left off, so "/data" extends
                // the item's path.
                infoUrl = urlStr.split("\\?")[0];
            }

            HashMap<String, String> params = null;
            if (userToken != null) {
                params = new HashMap<String, String>();
                params.put("token", userToken);
            }

            JsonParser jp = JsonRequester.requestJson(infoUrl, params);
            item = new Item();
            // Item info is parsed before the definition; the filter is null, so the match result
            // returned by fromJson is ignored.
            item.fromJson(jp, null, catalog);

            jp = JsonRequester.requestJson(infoUrl + "/data", params);

            // The definition is parsed only when the parser is already on an object start.
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                parseDefinition(jp);
            }

        } catch (Exception e) {
            throw new CatalogException("Unable to construct a WebMap", e);
        }
    }

    /**
     * Returns the text after "=" in the last &-separated parameter that contains queryParam. It
     * returns null when the URL has no "?" or more than one. Example: "x?id=abc&token=t1" with
     * "token=" gives "t1".
     */
    private String extractQueryParam(String url, String queryParam)
    {
        String result = null;
        StringTokenizer st = new StringTokenizer(url, "?");
        int queryTokenCount = st.countTokens();
        if (queryTokenCount == 2) {

            st.nextToken();
            String paramString = st.nextToken();
            if (paramString.contains("&")) {

                st = new StringTokenizer(paramString, "&");
                String token = null;
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    if (token.contains(queryParam)) {
                        result = token.substring(token.indexOf("=") + 1, token.length());
                    }
                }
            } else {
                result = paramString.substring(paramString.indexOf("=") + 1, paramString.length());
            }
        }
        return result;
    }

    public WebMap(Item item, Catalog catalog) throws CatalogException {
        this.item = item;

        StringBuilder infoUrl = new StringBuilder();

        String urlStr = catalog.getUrl().toString();
        // A catalog URL containing /mobile omits /sharing; for example, .../mobile gives
        // .../mobile/content/items/<id>/data.
        if (urlStr.contains("/mobile")) {
            infoUrl.append(catalog.getUrl());
            infoUrl.append("/content/items/");
            infoUrl.append(this.item.getId());
            infoUrl.append("/data");
        } else {
            infoUrl.append(catalog.getUrl());
            infoUrl.append("/sharing/content/items/");
            infoUrl.append(this.item.getId());
            infoUrl.append("/data");
        }
        // Without a user token, params stays null.
        HashMap<String, String> params = null;
        if (catalog.getUserToken() != null) {
            params = new HashMap<String, String>();
            params.put("token", catalog.getUserToken());
        }

        try {
            JsonParser jp = JsonRequester.requestJson(infoUrl.toString(), params);
            parseDefinition(jp);
        } catch (Exception e) {
            throw new CatalogException("Unable to construct a WebMap", e);
        }

    }

    public WebMap(String itemId, Catalog catalog) throws CatalogException {

        StringBuilder infoUrl = new StringBuilder();

        String urlStr = catalog.getUrl().toString();
        if (urlStr.contains("/mobile")) {
            infoUrl.append(catalog.getUrl());
            infoUrl.append("/content/items/");
            infoUrl.append(itemId);
            infoUrl.append("/data");
        } else {
            infoUrl.append(catalog.getUrl());
            infoUrl.append("/sharing/content/items/");
            infoUrl.append(itemId);
            infoUrl.append("/data");
        }
        HashMap<String, String> params = null;
        if (catalog.getUserToken() != null) {
            params = new HashMap<String, String>();
            params.put("token", catalog.getUserToken());
        }

        try {
            JsonParser jp = JsonRequester.requestJson(infoUrl.toString(), params);
            parseDefinition(jp);
        } catch (Exception e) {
            throw new CatalogException("Unable to construct a WebMap", e);
        }

    }

    private void parseDefinition(JsonParser jp) throws Exception {

        // Lets the parser accept a backslash before any character in the definition text.
        jp.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("operationalLayers".equals(fieldName)) {
                // The list is created even when the value is not an array, in which case it stays
                // empty.
                operationalLayers = new ArrayList<WebMapLayer>();
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // WebMapLayer.fromJson receives the parser positioned on each element's
                        // first token.
                        operationalLayers.add(WebMapLayer.fromJson(jp));
                    }
                }
            } else if ("baseMap".equals(fieldName)) {
                baseMap = BaseMap.fromJson(jp);
            } else if ("version".equals(fieldName)) {
                this.version = jp.getText();
            } else {
                // Other fields are skipped together with their nested content, so the loop stays
                // at this object's level.
                jp.skipChildren();
            }
        }
    }

}
