/*
 * Checks the app's start-up path under Robolectric: the splash screen starts the tab activity
 * after a delay and then finishes. It also checks that pausing the splash stops that start until
 * the splash is resumed. Time is moved by idling the main looper rather than by waiting. The tab
 * activity is built from the very intent the splash started, so the tab checks see whatever extras
 * the splash put in it.
 */
package com.alrerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.alrerex.Host;
import com.alrerex.utility.Utility;
import com.syvonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToTheConfiguredTabs() throws Exception {
		// The first test calls Host.prepare before building the splash; the second test does not.
		Host.prepare();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// 1500 ms of idling runs any delayed post the splash made with a delay of up to that long.
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CSTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Building the activity from next keeps the splash's extras, so the chosen tab depends on
		// what the splash sent.
		TabHost host = Robolectric.buildActivity(CSTabActivity.class, next).setup().get().getTabHost();
		String[] config = splash.getResources().getStringArray(R.array.tabs_config);
		// There is one tab for each entry of tabs_config; adding an entry without a matching tab
		// fails this.
		assertEquals(config.length, host.getTabWidget().getTabCount());
		assertEquals(Utility.TAB_INDEX_NEW_REPORT, host.getCurrentTab());
		assertTrue(((CSTabActivity) host.getContext()).getLocalActivityManager()
				.getCurrentActivity() instanceof ReportIssueHomeScreen);
	}

	@Test
	public void splashLeftWithinASecondOpensTheTabsOnlyOnceBack() throws Exception {
		// setup runs create, start and resume, so the delayed start is already pending when pause
		// is called.
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		splash.pause();
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		// While paused, the 1.5 s that would have triggered the start pass without starting
		// anything.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.resume();
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		assertEquals(CSTabActivity.class.getName(),
				shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
		// After the start is read, the queue is empty, so the resume did not queue a second start.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
