/*
 * Holds one user profile read from a JSON object by fromJson, which ResultCursor calls for each
 * element of a results array, together with the groups listed inside that object. fromJson also
 * stores the catalog, and getThumbnail later uses it to build the download URL and token, so a
 * thumbnail can only be fetched after parsing. getDefaultGroup matches defaultGroupId against the
 * parsed groups on first use and caches the group it finds.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.net.http.ContentFetcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a user in ArcGIS Online, together with the groups the user belongs to.
 */
public class User implements PageableResultType {

    /**
     * Each constant's toString gives the lowercase sort field name, for example USER_NAME becomes
     * "username".
     */
    public enum SortField
    {
        USER_NAME
        {
            @Override
            public String toString()
            {
                return "username";
            }
        },
        CREATED
        {
            @Override
            public String toString()
            {
                return "created";
            }
        };
    }

    private String userName;
    private String fullName;
    private String preferredView;
    private List<String> clientApps;
    /**
     * Not set by fromJson; getDefaultGroup fills it the first time a group with defaultGroupId is
     * found.
     */
    private Group defaultGroup;
    private String description;
    private String email;
    private String privacy;
    private String organization;
    private Date created;
    /**
     * Stays null until fromJson reads a "groups" array.
     */
    private List<Group> groups;
    private String defaultGroupId;
    /**
     * Read as a long with getLongValue.
     */
    private long storageUsage;
    private long storageQuota;
    /**
     * Path appended after "/info/" when getThumbnail builds the download URL.
     */
    private String thumbnailPath;
    /**
     * Cache for getThumbnail; stays null until a download succeeds.
     */
    private byte[] thumbnailData;
    private Date modified;
    private List<String> tags;
    
    /**
     * Set by fromJson; getThumbnail reads its URL and user token.
     */
    private Catalog catalog;

    protected User() {

    }

    public String getUserName()
    {
        return userName;
    }

    /**
     * @return The full name of the user.
     */
    public String getFullName()
    {
        return fullName;
    }

    /**
     * @return The preferred view of the content for this user.
     */
    public String getPreferredView()
    {
        return preferredView;
    }

    /**
     * @return The clients authorized to login on behalf of the current user
     */
    public List<String> getClientApps()
    {
        return clientApps;
    }

    /**
     * @return The group among the user's groups whose id is the default group id
     */
    public Group getDefaultGroup()
    {
        // The search runs only while nothing is cached. If several groups share the id, the last
        // one wins. With no match, null is returned and the search runs again on the next call.
        if (defaultGroup == null && groups != null && groups.size() > 0) {
            for (Group group : groups) {
                if (group.getId().equals(defaultGroupId)) {
                    defaultGroup = group;
                }
            }
        }
        return defaultGroup;
    }

    /**
     * @return A text description of the user profile
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return The email of the user
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * Gets the privacy setting of the user.
     * @return The privacy setting
     */
    public String getPrivacy()
    {
        return privacy;
    }

    /**
     * @return The organization of the user
     */
    public String getOrganization()
    {
        return organization;
    }

    public Date getCreated()
    {
        return created;
    }

    public List<Group> getGroups()
    {
        return groups;
    }

    public List<String> getTags()
    {
        return tags;
    }

    public long getStorageUsage()
    {
        return storageUsage;
    }

    public long getStorageQuota()
    {
        return storageQuota;
    }

    public byte[] getThumbnail()
    {
        try {
            // Example URL: the catalog URL, then /sharing/community/users/, then userName, then
            // /info/, then thumbnailPath. A failed download leaves the cache null, so the next
            // call tries again.
            if (thumbnailData == null) {
                StringBuilder urlBfr = new StringBuilder();
                urlBfr.append(catalog.getUrl());
                urlBfr.append("/sharing/community/users/");
                urlBfr.append(userName);
                urlBfr.append("/info/");
                urlBfr.append(thumbnailPath);

                // Without a user token, params stays null.
                HashMap<String, String> params = null;
                if (catalog.getUserToken() != null) {
                    params = new HashMap<String, String>();
                    params.put("token", catalog.getUserToken());
                }
                thumbnailData = ContentFetcher.fetchBytes(urlBfr.toString(), params);
            }
        } catch (Exception e) {
            // Failures are only printed, and the method then returns whatever is cached, which is
            // null if nothing was downloaded.
            e.printStackTrace();
        }
        return thumbnailData;
    }

    public Date getModifiedDate()
    {
        return modified;
    }
    
    /**
     * The filter is ignored. Exceptions are caught inside and return false, so the cursor drops a
     * partly filled user.
     */
    @Override
    public boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) {

        this.catalog = catalog;
        try {
            while (jp.nextToken() != JsonToken.END_OBJECT) {

                String fieldName = jp.getCurrentName();
                // Moves from the field name to its value, so each branch below reads the value
                // token.
                jp.nextToken(); // value

                if (fieldName.equals("username")) {
                    this.userName = jp.getText();
                } else if (fieldName.equals("fullName")) {
                    this.fullName = jp.getText();
                } else if (fieldName.equals("preferredView")) {
                    this.preferredView = jp.getText();
                } else if (fieldName.equals("clientApps")) {
                    // The value is one comma-separated string; "a,b" gives ["a", "b"], and
                    // StringTokenizer drops empty pieces, so "a,,b" also gives two entries.
                    String authorizedApps = jp.getText();
                    clientApps = new ArrayList<String>();
                    StringTokenizer st = new StringTokenizer(authorizedApps, ",");
                    while (st.hasMoreTokens()) {
                        clientApps.add(st.nextToken());
                    }
                } else if (fieldName.equals("defaultGroupId")) {
                    defaultGroupId = jp.getText();
                } else if (fieldName.equals("description")) {
                    description = jp.getText();
                } else if (fieldName.equals("email")) {
                    email = jp.getText();
                } else if (fieldName.equals("privacy")) {
                    privacy = jp.getText();
                } else if (fieldName.equals("storageUsage")) {
                    storageUsage = jp.getLongValue();
                } else if (fieldName.equals("storageQuota")) {
                    storageQuota = jp.getLongValue();
                } else if (fieldName.equals("organization")) {
                    organization = jp.getText();
                } else if (fieldName.equals("tags")) {
                    tags = new ArrayList<String>();
                    // The current token is START_ARRAY, so the first nextToken lands on the first
                    // tag; reading stops at the closing bracket.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        tags.add(jp.getText());
                    }
                } else if (fieldName.equals("thumbnail")) {
                    thumbnailPath = jp.getText();
                } else if (fieldName.equals("created")) {
                    // Expects a numeric epoch-millisecond value.
                    created = new Date(jp.getLongValue());
                } else if (fieldName.equals("modified")) {
                    modified = new Date(jp.getLongValue());
                } else if (fieldName.equals("groups")) {
                    // An existing list is kept, so a second "groups" array adds to the first.
                    if (groups == null) {
                        groups = new ArrayList<Group>();
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Group group = new Group();
                        // Each Group parses itself from its START_OBJECT token with no filter, and
                        // this user is then passed to it before it is added.
                        group.fromJson(jp, null, catalog);
                        group.testAndSetOwner(this);
                        groups.add(group);
                    }
                } else {
                    // Unknown fields are reported on stderr and skipped whole, nested objects and
                    // arrays included.
                    System.err.println("Skipping " + fieldName);
                    jp.skipChildren();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
