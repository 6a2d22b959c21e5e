// Stand-in for the mapping SDK's portal search filter, which can't be had here: written from its
// callers (Item.fromJson compares an item's type with it).
package com.esri.core.internal.catalog;

/**
 * Keeps only the items of one type.
 */
public class Filter {
	public Item.ItemType itemType;
}
