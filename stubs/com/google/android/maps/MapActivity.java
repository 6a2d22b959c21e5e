/*
 * Stand-in for the maps add-on's MapActivity (a host library that can't be had here): an
 * activity whose subclasses must say whether a route is displayed.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
