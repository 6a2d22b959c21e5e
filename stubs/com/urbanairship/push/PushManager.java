/*
 * Stand-in for the push library, which can't be had here: the push service's registration and
 * delivery, reduced to what the app calls. It keeps its state in PushPreferences and reports to
 * the app's receiver by explicit broadcast.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";

	private static PushManager instance;

	private final Context context;
	private final Class<? extends BroadcastReceiver> intentReceiver;
	private final PushPreferences preferences;

	private PushManager(Context context, Class<? extends BroadcastReceiver> intentReceiver) {
		this.context = context.getApplicationContext();
		this.intentReceiver = intentReceiver;
		this.preferences = new PushPreferences(this.context);
	}

	/**
	 * Starts the service for the app; intentReceiver gets the registration and opened-notification
	 * broadcasts.
	 */
	public static void takeOff(Context context, Class<? extends BroadcastReceiver> intentReceiver) {
		instance = new PushManager(context, intentReceiver);
	}

	public static PushManager shared() {
		return instance;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	/**
	 * The id the device was registered with, or null before the first registration.
	 */
	public String getAPID() {
		return preferences.getAPID();
	}

	/**
	 * Turns push on. The first time, the device is registered under a new APID; each time push
	 * goes from off to on, the registration is reported to the receiver.
	 */
	public static void enablePush() {
		PushPreferences prefs = instance.preferences;
		if (prefs.isPushEnabled()) return;
		prefs.setPushEnabled(true);
		if (prefs.getAPID() == null) {
			prefs.setAPID(UUID.randomUUID().toString());
		}
		// Sent at once, inside this call; the real library reports REGISTRATION_FINISHED only
		// after registering with the push service over the network.
		instance.send(ACTION_REGISTRATION_FINISHED, EXTRA_APID, prefs.getAPID());
	}

	public static void disablePush() {
		instance.preferences.setPushEnabled(false);
	}

	/**
	 * The service's side: a message arrives and the user opens its notification. Nothing happens
	 * while push is disabled.
	 */
	public void deliver(String alert) {
		if (!preferences.isPushEnabled()) return;
		// Only this broadcast goes out; the real library first broadcasts the received push and
		// shows a notification, sending this only when it is tapped.
		send(ACTION_NOTIFICATION_OPENED, EXTRA_ALERT, alert);
	}

	private void send(String action, String extra, String value) {
		Intent intent = new Intent(action);
		intent.setClass(context, intentReceiver);
		intent.putExtra(extra, value);
		context.sendBroadcast(intent);
	}
}
