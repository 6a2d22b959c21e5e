package com.esri.core.internal.catalog;

import com.esri.core.internal.net.http.JsonRequester;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a result cursor to enumerate paged results such as items and users.
 * Further pages are requested from the server as the cursor advances.
 */
public class ResultCursor<T extends PageableResultType> implements Enumeration<T> {

    int total = 0;
    int start = 0;
    int num = 0;
    int nextStart = 0;
    int position = 0;
    String requestUrl = "";
    HashMap<String, String> requestParams = null;
    Class<T> elementType = null;
    List<T> elements;
    Filter filter = null;
    Catalog catalog;

    /**
     * The first page is parsed here in the constructor, from the parser the caller supplies.
     */
    protected ResultCursor(Catalog catalog, String reqUrl, HashMap<String, String> params, JsonParser parser,
                           Class<T> elementType, Filter filter) {
        elements = new ArrayList<T>();
        this.elementType = elementType;
        this.filter = filter;
        requestUrl = reqUrl;
        requestParams = params;
        this.catalog = catalog;

        init(parser);
    }

    /**
     * Each call appends to elements and overwrites total, start, num and nextStart with the latest
     * page's values. An exception is passed on to the caller, wrapped in a RuntimeException.
     */
    protected void init(JsonParser jp) {
        try {
            // This tolerates raw control characters inside string values.
            jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
            while (jp.nextToken() != JsonToken.END_OBJECT) { // end of the response data
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // value or start of array

                if (fieldName.equals("total")) {
                    total = jp.getIntValue();
                } else if (fieldName.equals("start")) {
                    start = jp.getIntValue();
                } else if (fieldName.equals("num")) {
                    num = jp.getIntValue();
                } else if (fieldName.equals("nextStart")) {
                    nextStart = jp.getIntValue();
                } else if (fieldName.equals("results") || fieldName.equals("relatedItems")) {
                    if (jp.getCurrentToken() != JsonToken.START_ARRAY)
                        throw new RuntimeException("Invalid Json response..");

                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // newInstance needs a no-argument constructor that is accessible from this
                        // package. Because rejected elements are dropped, elements.size() can be
                        // smaller than total.
                        T instance = elementType.newInstance();
                        boolean isValid = instance.fromJson(jp, filter, catalog);
                        if (isValid) {
                            elements.add(instance);
                        }
                    }
                }
            }
            // an unpaged response holds all results at once
            if (start == 0 && num == 0 && nextStart == 0) {
                start = 0;
                total = elements.size();
                num = total;
                nextStart = -1;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int getCount()
    {
        return total;
    }

    public void reset()
    {
        position = 0;
    }


    @Override
    public boolean hasMoreElements()
    {
        // total counts the results the filter drops too, so this loads pages until one holds an
        // element at position or none is left.
        while (position == elements.size() && nextStart != -1) {
            loadNextPage();
        }
        return position < elements.size();
    }


    @SuppressWarnings("unchecked")
    @Override
    public T nextElement()
    {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return elements.get(position++);
    }

    public List<T> nextTenElements()
    {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        List<T> nextTen = null;
        // Pages are loaded until ten loaded elements remain ahead of position or no page is left.
        // The list returned is a copy, so later pages appended to elements leave it valid.
        while (nextStart != -1 && elements.size() - position < 10) {
            loadNextPage();
        }
        if (position + 10 <= elements.size()) {
            nextTen = new ArrayList<T>(elements.subList(position, position + 10));
            position += 10;
        } else {
            nextTen = new ArrayList<T>(elements.subList(position, elements.size()));
            position = elements.size();
        }
        return nextTen;
    }

    public int available()
    {
        return elements.size();
    }

    public void seek(int position) throws IndexOutOfBoundsException
    {
        // Seeking is limited to elements already loaded.
        if (position >= 0 && position < elements.size())
            this.position = position;
        else
            throw new IndexOutOfBoundsException("Cannot seek the cursor to the specified position " + position);
    }

    public List<T> getElements(int start, int end)
    {
        // end is inclusive, so getElements(0, 9) returns ten elements. Pages keep loading until
        // index end is loaded or no page is left. The list returned is a copy.
        while (end > elements.size() - 1 && nextStart != -1) {
            loadNextPage();
        }

        if (end < elements.size()) {
            return new ArrayList<T>(elements.subList(start, end + 1)); // inclusive
        } else {
            return new ArrayList<T>(elements.subList(start, elements.size()));
        }
    }

    private void loadNextPage()
    {
        int requested = nextStart;
        try {
            // This writes "start" into the shared params map, so the value persists across later
            // requests.
            requestParams.put("start", "" + nextStart);
            JsonParser jp = JsonRequester.requestJson(requestUrl, requestParams);
            init(jp);
        } catch (Exception e) {
            throw new RuntimeException("Cannot load the results from " + requested, e);
        }
        // an answer without a page, such as a service error, leaves nextStart unchanged
        if (nextStart == requested) {
            throw new RuntimeException("No results from " + requested + " at " + requestUrl);
        }
    }

    public void close()
    {}

}
