/*
 * Forwards map status messages to the map view's status listener, mapping the int under key status
 * through STATUS.fromInt. It returns true only when a listener consumed the message.
 */
package com.esri.android.map;

import android.os.Handler;
import android.os.Message;

import com.esri.android.map.event.OnStatusChangedListener;

/**
 * Implements a class to deal with status change events.
 */
class MapViewStatusCallback implements Handler.Callback {
	final MapView mapView;

	MapViewStatusCallback(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if (mapView.statusListener != null) {
			int statusValue;
			statusValue = msg.getData().getInt("status");
			mapView.statusListener.onStatusChanged(mapView,
					OnStatusChangedListener.STATUS.fromInt(statusValue));
			handled = true;
		}
		return handled;
	}

}
