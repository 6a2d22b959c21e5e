package com.esri.core.internal.catalog;

/**
 * Represents the data contained in a given item.
 */
public interface ItemData {
    
    /**
     * Get the item from which this ItemData is derived.
     * @return
     *      The {@link com.esri.core.internal.catalog.Item} this data belongs to.
     */
    Item getInfo();
}
