/*
 * Drives a launch as a device would. It prepares the host, builds the manifest's launcher activity
 * and lets its timers run until it starts the next activity, then builds CSTabActivity from that
 * intent. Next it prints the tab labels, the shown child activity with the location Utility holds,
 * and every visible text. Finally it draws the window into a bitmap and saves it as a PNG.
 */
package com.alrerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;

import com.alrerex.activity.CSTabActivity;
import com.alrerex.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The program's start (README): runs the app in Robolectric, its host, from the launcher activity
 * to the tab screen, prints what is on screen and writes target/start.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Must run before any activity is built, so that the activities find the permissions and
		// the location fix already in place.
		Application app = Host.prepare();
		// The manifest's launcher activity
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Advances the main looper by 1.5 s so the launcher's delayed work runs. If that work
		// starts nothing, next is null and the println below throws.
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println(launch.getComponent().getShortClassName() + " finished: " + splash.isFinishing() + ", next: " + next.getComponent().getClassName());

		// Built from the launcher's own intent, so any extras it set reach the tab screen.
		CSTabActivity tabs = Robolectric.buildActivity(CSTabActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		TabWidget widget = tabs.getTabHost().getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			System.out.println("Tab " + i + ": " + Host.texts(widget.getChildTabViewAt(i)));
		}
		System.out.println("Showing: " + tabs.getLocalActivityManager().getCurrentActivity()
				+ " at " + Utility.CURRENT_LOCATION_LAT + ", " + Utility.CURRENT_LOCATION_LNG);
		// The decor view has been laid out at the screen size that the @Config qualifiers give,
		// and the bitmap takes that size.
		View screen = tabs.getWindow().getDecorView();
		System.out.println("On screen (" + tabs.getTabHost().getCurrentTabTag() + "): " + Host.texts(screen));

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
