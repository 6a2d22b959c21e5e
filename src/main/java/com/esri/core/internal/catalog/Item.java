package com.esri.core.internal.catalog;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.net.http.ContentFetcher;
import com.esri.sde.sdk.pe.factory.PeFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the metadata of an item in an ArcGIS Online catalog.
 */
public class Item implements PageableResultType {

    /**
     * Each constant overrides toString to give a lower-case key rather than its name, e.g.
     * AVG_RATING gives "avgrating" and NUM_VIEWS gives "numviews". Renaming a constant leaves its
     * string unchanged, but editing a string changes what toString returns.
     */
    public enum SortField
    {
        // The title of the item.
        TITLE
        {
            @Override
            public String toString()
            {
                return "title";
            }
        },
        UPLOADED
        {
            @Override
            public String toString()
            {
                return "uploaded";
            }
        },
        TYPE
        {
            @Override
            public String toString()
            {
                return "type";
            }
        },
        OWNER
        {
            @Override
            public String toString()
            {
                return "owner";
            }
        },
        AVG_RATING
        {
            @Override
            public String toString()
            {
                return "avgrating";
            }
        },
        NUM_RATINGS
        {
            @Override
            public String toString()
            {
                return "numratings";
            }
        },
        NUM_COMMENTS
        {
            @Override
            public String toString()
            {
                return "numcomments";
            }
        },
        NUM_VIEWS
        {
            @Override
            public String toString()
            {
                return "numviews";
            }
        };
    }

    /**
     * Only these two types are recognised. parseItemType maps every other type string to null.
     */
    public enum ItemType
    {
        WEB_MAP, FEATURE_COLLECTION
    }


    String id;
    String itemRef;
    String itemType;
    String ownerName;
    User owner;
    Date uploaded;
    Date modified;
    String guid;
    String name;
    String title;
    List<String> typeKeywords;
    String description;
    ItemType type;
    List<String> tags;
    String snippet;
    String thumbnailUrl;
    byte[] thumbnailData;

    String documentation;
    Envelope extent;
    SpatialReference spRef;
    String licenseInfo;
    String url;
    String access;
    int numComments;
    int size;
    int numRatings;
    float avgRating;
    int numViews;
    Catalog catalog;

    /**
     * Converts the type string of an item as sent by the server into an {@link ItemType}.
     * 
     * @param type
     *            The type string of an item as sent by the portal backend
     * @return The enum value representing the type of an {@link Item}, or null if the type is not
     *         supported
     */
    private static ItemType parseItemType(String type)
    {
        // The match is exact and case-sensitive. A null argument throws NullPointerException here.
        if (type.equals("Web Map")) {
            return ItemType.WEB_MAP;
        } else if (type.equals("Feature Collection"))
        {
            return ItemType.FEATURE_COLLECTION;
        }
        // Any other string, e.g. "web map" or "Feature Service", gives null. getData then returns
        // null, and the item matches only a filter whose itemType is null.
        return null;
    }

    /**
     * Constructs an empty item to be filled from a Json response.
     */
    protected Item() {

    }

    protected Item(URL itemResolverUrl) {

    }

    /**
     * Only WEB_MAP items produce data, and a null type gives null. Each call builds a new WebMap,
     * and that constructor requests the definition again.
     */
    public ItemData getData() throws CatalogException
    {
        if (type == ItemType.WEB_MAP) {
            return new WebMap(this, catalog);
        }
        return null;
    }

    /**
     * Gets the id of the item.
     * 
     * @return
     *         The id of the item.
     */
    public String getId()
    {
        return id;
    }

    public User getOwner() throws CatalogException
    {
        throw new CatalogException("Not implemeted yet");
    }

    public String getOwnerName() throws CatalogException
    {
        return ownerName;
    }

    public Date getUploaded()
    {
        return uploaded;
    }

    public Date getModifiedDate()
    {
        return modified;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Gets the title of the item.
     * 
     * @return The title of the item.
     */
    public String getTitle()
    {
        return title;
    }

    public List<String> getKeywords()
    {
        return typeKeywords;
    }

    /**
     * Gets the description of the item.
     * 
     * @return The description of the item.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Gets the tags of the item.
     * 
     * @return The tags of the item.
     */
    public List<String> getTags()
    {
        return tags;
    }

    /**
     * Gets the snippet or summary of the item.
     * 
     * @return The snippet or summary of the item.
     */
    public String getSnippet()
    {
        return snippet;
    }

    /**
     * Retrieves the item's thumbnail image, downloading it on the first call.
     * 
     * @return The image data for the item's thumbnail.
     */
    public byte[] getThumbnail()
    {
        // The thumbnail is downloaded at most once per successful fetch and then served from
        // thumbnailData. On failure the exception is printed, null is returned, and the next call
        // tries again because thumbnailData is still null.
        try {
            if (thumbnailData == null) {
                StringBuilder urlBfr = new StringBuilder();
                urlBfr.append(catalog.getUrl());
                urlBfr.append("/sharing/content/items/");
                urlBfr.append(id);
                urlBfr.append("/info/");
                // For id "abc" and thumbnail "t.png" this builds "<catalog
                // url>/sharing/content/items/abc/info/t.png".
                urlBfr.append(this.thumbnailUrl);

                // params stays null when there is no token, so the request goes out without one.
                HashMap<String, String> params = null;
                if (catalog.getUserToken() != null) {
                    params = new HashMap<String, String>();
                    params.put("token", catalog.getUserToken());
                }
                thumbnailData = ContentFetcher.fetchBytes(urlBfr.toString(), params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnailData;
    }

    /**
     * This never downloads anything. It returns null until a call to getThumbnail has stored
     * bytes.
     */
    public byte[] getThumbnailIfExists()
    {
        return thumbnailData;
    }

    /**
     * Gets the documentation of the item.
     * 
     * @return The file name of the item's documentation.
     */
    public String getDocumentation()
    {
        return documentation;
    }

    /**
     * Gets the extent of the item represented as an envelope. The XMin and YMin of the
     * envelope represent the minimum coordinate of the bounds, while the XMax and YMax of the
     * envelope represent the maximum coordinate of the bounds.
     * 
     * @return The extent of the item.
     */
    public Envelope getExtent()
    {
        return extent;
    }

    /**
     * Gets the spatial reference of this item.
     * 
     * @return The spatial reference of this item.
     */
    public SpatialReference getSpRef()
    {
        return spRef;
    }

    /**
     * Gets the HTML styled license information of the item.
     * 
     * @return The HTML styled license information of the item.
     */
    public String getLicenseInfoHtml()
    {
        return licenseInfo;
    }

    /**
     * Gets the access information of the item.
     * 
     * @return The access information of the item.
     */
    public String getAccess()
    {
        return access;
    }

    public int getNumComments()
    {
        return numComments;
    }

    public int getNumRatings()
    {
        return numRatings;
    }

    public int getSize()
    {
        return size;
    }

    public float getAvgRating()
    {
        return avgRating;
    }

    public int getNumViews()
    {
        return numViews;
    }

    /**
     * Gets the type of this item.
     * 
     * @return The type of this item.
     */
    public ItemType getType()
    {
        return type;
    }

    /**
     * Precondition: the parser is at the item's START_OBJECT. Each pass reads a field name and
     * then steps onto its value, and the loop ends on the matching END_OBJECT, leaving the caller
     * positioned for the next array element.
     */
    @Override
    public boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) throws Exception
    {
        // The catalog is kept for later URL building in getThumbnail and getData. It may be null,
        // because WebMap(URL, ...) passes null when no sign-in took place.
        this.catalog = catalog;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // value

            if (fieldName.equals("id")) {
                id = jp.getText();
            } else if (fieldName.equals("item")) {
                itemRef = jp.getText();
            } else if (fieldName.equals("itemType")) {
                itemType = jp.getText();
            } else if (fieldName.equals("owner")) {
                ownerName = jp.getText();
            } else if (fieldName.equals("uploaded")) {
                // Dates are accepted both as numeric strings and as integers, read as milliseconds
                // since the epoch: "1300000000000" and 1300000000000 give the same Date. Any other
                // token, such as JSON null, leaves the field unchanged. A non-numeric string
                // throws NumberFormatException out of fromJson.
                if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                    uploaded = new Date(Long.parseLong(jp.getText()));
                } else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
                {
                    uploaded = new Date(jp.getLongValue());
                }
            } else if (fieldName.equals("modified")) {
                if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                    modified = new Date(Long.parseLong(jp.getText()));
                } else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
                {
                    modified = new Date(jp.getLongValue());
                }
            } else if (fieldName.equals("guid")) {
                guid = jp.getText();
            } else if (fieldName.equals("name")) {
                name = jp.getText();
            } else if (fieldName.equals("title")) {
                title = jp.getText();
            } else if (fieldName.equals("type")) {
                type = parseItemType(jp.getText());
            } else if (fieldName.equals("typeKeywords")) {
                // The value token is START_ARRAY, and this loop consumes through its END_ARRAY.
                // Elements are stored as text, so a number 5 is stored as "5".
                typeKeywords = new ArrayList<String>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    typeKeywords.add(jp.getText());
                }
            } else if (fieldName.equals("description")) {
                description = jp.getText();
            } else if (fieldName.equals("tags")) {
                tags = new ArrayList<String>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    tags.add(jp.getText());
                }
            } else if (fieldName.equals("snippet")) {
                snippet = jp.getText();
            } else if (fieldName.equals("thumbnail")) {
                thumbnailUrl = jp.getText();
            } else if (fieldName.equals("documentation")) {
                documentation = jp.getText();
            } else if (fieldName.equals("extent")) {
                String extentVal = jp.getText();
                // For a JSON null value, Jackson's getText returns the text "null".
                if (extentVal.equals("null")) {
                    extent = null;
                } else {
                    // The step count is fixed to [[xmin, ymin], [xmax, ymax]] with two numbers per
                    // corner. After the final nextToken the parser sits on the outer END_ARRAY, so
                    // the main loop resumes at the next field name. For example,
                    // [[-180,-90],[180,90]] gives Envelope(-180, -90, 180, 90).
                    jp.nextToken();
                    try {
                        // expected form: [[xmin, ymin], [xmax, ymax]]
                        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                            jp.nextToken();
                            double xmin = jp.getDoubleValue();
                            jp.nextToken();
                            double ymin = jp.getDoubleValue();
                            jp.nextToken(); // end array
                            jp.nextToken();
                            jp.nextToken();
                            double xmax = jp.getDoubleValue();
                            jp.nextToken();
                            double ymax = jp.getDoubleValue();
                            jp.nextToken(); // close array
                            jp.nextToken();

                            extent = new Envelope(xmin, ymin, xmax, ymax);
                        }
                    } catch (JsonParseException exc)
                    {
                        // On a parse error, extent keeps its previous value.
                        System.err.println("Error occurred while parsing the extent field of this Item : " + id);
                    }
                }
            } else if (fieldName.equals("spatialReference")) {
                String srefStr = jp.getText();
                // A numeric text such as "4326" is used as a well-known code. Any other text is
                // looked up as a name through PeFactory. If both attempts fail, a message is
                // printed and spRef is left unchanged.
                if (srefStr.equals("null") || srefStr == null) {
                    spRef = null;
                } else {
                    try {
                        int srefCode = Integer.parseInt(srefStr);
                        spRef = SpatialReference.create(srefCode);
                    } catch (NumberFormatException exc)
                    {
                        try {
                            spRef = SpatialReference.create(PeFactory.fromName(3, jp.getText()).getCode());
                        } catch (Exception nameException)
                        {
                            System.err.println("Unable to construct spatial reference from " + jp.getText());
                        }
                    }
                }
            } else if (fieldName.equals("accessInformation")) {
                // Both "accessInformation" and "access" write access, so whichever appears later
                // in the object wins.
                access = jp.getText();
            } else if (fieldName.equals("licenseInfo")) {
                licenseInfo = jp.getText();
            } else if (fieldName.equals("url")) {
                url = jp.getText();
            } else if (fieldName.equals("access")) {
                access = jp.getText();
            } else if (fieldName.equals("size")) {
                // The numeric fields expect number tokens. Any other value makes the getter throw,
                // which ends parsing of this item.
                size = jp.getIntValue();
            } else if (fieldName.equals("numComments")) {
                numComments = jp.getIntValue();
            } else if (fieldName.equals("numRatings")) {
                this.numRatings = jp.getIntValue();
            } else if (fieldName.equals("avgRating")) {
                this.avgRating = jp.getFloatValue();
            } else if (fieldName.equals("numViews")) {
                this.numViews = jp.getIntValue();
            } else {
                // an unknown object or array value is stepped over whole
                jp.skipChildren();
            }
        }
        // The whole object has been consumed before this test, so a filtered-out item still leaves
        // the parser in the right place.
        return (filter == null || this.type == filter.itemType);
    }

}
