/*
 * Stand-in for the push library's preferences, which can't be had here: the enabled, sound and
 * vibrate settings and the device's APID, kept in the app's SharedPreferences.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {
	private final SharedPreferences prefs;

	PushPreferences(Context context) {
		prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
	}

	public boolean isPushEnabled() {
		return prefs.getBoolean("PushEnabled", false);
	}

	void setPushEnabled(boolean enabled) {
		prefs.edit().putBoolean("PushEnabled", enabled).commit();
	}

	/**
	 * Only stored: this stub never reads sound or vibrate, which the real library applies to its
	 * notifications.
	 */
	public void setSoundEnabled(boolean enabled) {
		prefs.edit().putBoolean("SoundEnabled", enabled).commit();
	}

	public void setVibrateEnabled(boolean enabled) {
		prefs.edit().putBoolean("VibrateEnabled", enabled).commit();
	}

	String getAPID() {
		return prefs.getString("APID", null);
	}

	void setAPID(String apid) {
		prefs.edit().putString("APID", apid).commit();
	}
}
