/*
 * Runs once when the app process starts, before any activity: it loads Utility's settings, then
 * starts the push library with PushReceiver receiving its broadcasts.
 */
package com.alrerex.base;

import android.app.Application;

import com.alrerex.utility.Utility;
import com.urbanairship.push.PushManager;

/**
 * App-wide setup, run once before the first activity: loads Utility's settings and starts the
 * push service with PushReceiver as its receiver.
 */
public class CSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Utility.init(getApplicationContext());
		PushManager.takeOff(this, PushReceiver.class);
	}
}
