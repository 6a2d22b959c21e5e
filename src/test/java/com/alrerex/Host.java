/*
 * Sets up what the app expects on a phone before a test builds any activity. ReportServer and
 * TileServer are started and the runtime permissions are granted on the application. Every
 * location manager gets enabled GPS and network providers with a fix at LAT/LNG. Two helpers serve
 * the tests: texts collects what a view tree shows, and until steps the main looper until a
 * condition holds.
 */
package com.alrerex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvonor.stubs.ReportServer;
import com.syvonor.stubs.TileServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: the stand-in servers, the permissions a user grants
 * and a location fix in the city.
 */
public class Host {

	public static final double LAT = 37.7749;
	public static final double LNG = -122.4194;

	/** Starts the stand-ins, grants the permissions and gives the device a fix at LAT/LNG. */
	public static Application prepare() throws Exception {
		ReportServer.start();
		TileServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		giveFix(app);
		// Activities that the LocalActivityManager starts get location managers of their own.
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Host.class.getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> {
					// The dynamic proxy implements the whole callback interface. Only
					// onActivityPreCreated does work: it comes before the activity's own onCreate
					// and has the activity as args[0], so the fix is in place before the activity
					// asks for a location. Every other callback returns null, which suits methods
					// that all return void.
					if (method.getName().equals("onActivityPreCreated")) {
						giveFix((Context) args[0]);
					}
					return null;
				}));
		return app;
	}

	private static void giveFix(Context context) {
		ShadowLocationManager locations = shadowOf(
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			locations.setProviderEnabled(provider, true);
			// The fix is simulated after its provider is enabled, and for both providers, so code
			// reading the last known location of either one gets the same point.
			Location fix = new Location(provider);
			fix.setLatitude(LAT);
			fix.setLongitude(LNG);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			locations.simulateLocation(fix);
		}
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// INVISIBLE and GONE both end the walk here, so nothing under a hidden group is listed,
		// even if its children are visible.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * Idles the main looper in small steps while background tasks run, until the condition holds;
	 * fails after 20 s.
	 */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached within 20 s");
			}
			// Each round sleeps 20 ms of real time so worker threads make progress, then runs 100
			// ms of the main looper's clock so their posted results are handled. The deadline
			// counts real time, so a call makes about a thousand rounds at most.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
	}
}
