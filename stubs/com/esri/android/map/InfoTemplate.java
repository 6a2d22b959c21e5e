// Stand-in for the mapping SDK's info template, which can't be had here: written from its callers.
package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.io.Serializable;

/**
 * Supplies the title and content that a tapped graphic shows in the callout.
 */
public interface InfoTemplate extends Serializable {

	public String getTitle(Graphic graphic);

	public String getContent(Graphic graphic);
}
