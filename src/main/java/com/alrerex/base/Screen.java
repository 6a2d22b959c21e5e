/*
 * Base activity for the app's screens. It supplies an empty handleActivityResult hook, a click
 * handler that only logs, and a per-screen param table of string pairs. The static logClick takes
 * a class name and such a table, and builds an event label from the EVENT key when present.
 */
package com.alrerex.base;

import android.content.Intent;
import android.view.View;

import com.alrerex.utility.Utility;

import java.util.Hashtable;

/**
 * Base activity for all app activities.
 *
 */
public class Screen extends Activity implements View.OnClickListener
{
	private static final String CLASSNAME = "Screen";
	
	protected Hashtable<String,String> param = new Hashtable<String,String>();
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	
	@Override 
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onClick(View view) {
    	Utility.logDebug(CLASSNAME, "onClick", "");
    }
    
    /**
     * This method can be called from extending Screens when intercepting a key press event.
     */
    public static void logClick(String classname, Hashtable<String,String> param) {
    	Utility.logDebug(classname, "logClick", "");
    	if (null != param) {
    		String msg = null;
	    	// A present EVENT yields "EVENT[value]"; a table without EVENT leaves msg null.
	    	if (param.containsKey("EVENT")) {
	    		String event = param.get("EVENT");
	    		if (null == event) {
	    			msg = classname + ".onClick";
	    		} else {
	    			msg = "EVENT[" + event + "]";
	    		}	    		
	    	}
    	} else {
    		String msg = "EVENT[" + classname + "]";
    	}
    }
}
