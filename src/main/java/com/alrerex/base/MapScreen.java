/*
 * Base map activity that logs each lifecycle step through Utility and reports to the map framework
 * that location is displayed and no route is. Subclasses share the param table with onClick. They
 * put an EVENT key before the click is handled, and onClick clears the table after reading it. A
 * click without EVENT is logged as an error instead.
 */
package com.alrerex.base;

import android.os.Bundle;
import android.view.View;

import com.alrerex.utility.Utility;
import com.google.android.maps.MapActivity;

import java.util.Hashtable;

/**
 * Base activity for map activities.
 *
 */
public class MapScreen extends MapActivity  implements View.OnClickListener
{
	private static final String CLASSNAME = "MapScreen";
	protected Hashtable<String,String> param = new Hashtable<String,String>();
	/**
	 * Final, so subclasses cannot change these fixed answers.
	 */
	protected final boolean isLocationDisplayed() {
		Utility.logDebug(CLASSNAME, "isLocationDisplayed", "");
		return true;
	}
	
	protected final boolean isRouteDisplayed() {
		Utility.logDebug(CLASSNAME, "isRouteDisplayed", "");
		return false;
	}
	
	@Override 
	protected void onCreate(Bundle icicle) {
	
		super.onCreate(icicle);
		Utility.logDebug(CLASSNAME, "onCreate", "");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Utility.logDebug(CLASSNAME, "onStart", "");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Utility.logDebug(CLASSNAME, "onRestart", "");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utility.logDebug(CLASSNAME, "onResume", "");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Utility.logDebug(CLASSNAME, "onPause", "");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Utility.logDebug(CLASSNAME, "onStop", "");
	}

	@Override
	protected void onDestroy()
	{
		Utility.logDebug(CLASSNAME, "onDestroy", "");
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		Utility.logDebug(CLASSNAME, "onClick", "");
    	// The test is on the key, not the value; clearing afterwards means each later click needs
    	// a freshly set EVENT.
    	if (param.containsKey("EVENT")) {
		String event = param.get("EVENT");
    		if (null != event) {
    			String msg = "EVENT[" + event + "]";
    		}
    		param.clear();
    	} else {
    		Utility.logError(CLASSNAME, "onClick", new Exception("onClick() called without setting param key 'EVENT'"), "");
    	}
		
	}
}
