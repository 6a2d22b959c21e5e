/*
 * Makes Robolectric run the framework's real tab-hosting code instead of its own simplified
 * shadows. Each tab's content is then a real activity started by the LocalActivityManager.
 */
package com.alrerex;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows that let the framework's own TabActivity, TabHost and ActivityGroup run, so that tab
 * contents are real activities hosted by the LocalActivityManager as on a device.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	/** Activities here never run in an SDK sandbox; the host's package manager can't tell. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every intent is treated as a normal activity start.
			return false;
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}
}
