/*
 * Starts or stops the location service on the handler's thread: what 0 calls uiStart, what 1 calls
 * uiStop, and any other code is ignored.
 */
package com.esri.android.map;

import android.os.Handler;
import android.os.Message;

class LocationServiceHandler extends Handler {
	final LocationService.LocationServiceInner locationService;

	LocationServiceHandler(LocationService.LocationServiceInner locationService) {
		this.locationService = locationService;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			locationService.uiStart();
			break;
		}

		case 1: {
			locationService.uiStop();
			break;
		}
		}
	}
}
