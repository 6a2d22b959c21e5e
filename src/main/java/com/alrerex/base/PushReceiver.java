/*
 * Handles two push broadcasts and ignores all others. An opened notification starts SplashScreen
 * with the alert text as push_message. A finished registration sends the device's push id to the
 * server on a new thread.
 */
package com.alrerex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrerex.activity.SplashScreen;
import com.alrerex.utility.HTTPCalls;
import com.urbanairship.push.PushManager;

/**
 * Receives the push service's broadcasts: an opened notification starts SplashScreen with the
 * message, and a finished registration sends the device's push id to the server.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent splash = new Intent(context, SplashScreen.class);
			// A receiver's context is not an activity, so starting an activity from it needs a new
			// task.
			splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			splash.putExtra("push_message", intent.getStringExtra(PushManager.EXTRA_ALERT));
			context.startActivity(splash);
		} else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			final String apid = intent.getStringExtra(PushManager.EXTRA_APID);
			final Context appContext = context.getApplicationContext();
			// The server call runs off the main thread, which is where onReceive is called.
			new Thread(new Runnable() {
				public void run() {
					HTTPCalls.createMobileDevice(apid, appContext);
				}
			}).start();
		}
	}
}
