package com.esri.core.internal.catalog;

import org.codehaus.jackson.JsonParser;

/**
 * Common interface for the types that a {@link ResultCursor} can parse and page through,
 * such as {@link Item} and {@link User}.
 */

public interface PageableResultType {

    /**
     * Reads one JSON object through its END_OBJECT and returns whether the cursor should keep it.
     */
    boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) throws Exception;
}
