/*
 * Registers itself under the "MapType" extra and starts a map screen as a child activity inside
 * the tab group, passing the same extras along. It forwards activity results to whichever child
 * screen is current.
 */
package com.alrerex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alrerex.base.Screen;

import java.util.ArrayList;

public class MapActivityGroup extends TabActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		activityIds = new ArrayList<>();
		// The launching intent must carry extras that include "MapType", which serves as both the
		// group key and the child id.
		String mapType = getIntent().getExtras().getString("MapType");
		group.put(mapType, MapActivityGroup.this);

		Intent intent = new Intent();
		intent.setClass(this, MapScreen.class);
		intent.putExtras(getIntent().getExtras());
		startChildActivity(mapType, intent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Screen currentActivity = (Screen) getLocalActivityManager()
				.getCurrentActivity();
		// Results arrive at the group, so they are handed to the current child Screen to handle.
		currentActivity.handleActivityResult(requestCode, resultCode, data);

	}
}
