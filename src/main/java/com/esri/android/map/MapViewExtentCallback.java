/*
 * Turns extent messages into onExtentChanged calls by rebuilding the envelope, resolution and
 * pixel size from the bundle. A message counts as handled only when a listener exists and the
 * extent is valid.
 */
package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.esri.core.geometry.Envelope;

/**
 * Implements a class to deal with extent change events.
 */
class MapViewExtentCallback implements Handler.Callback {
	final MapView mapView;

	MapViewExtentCallback(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled;
		handled = false;
		if (mapView.extentListener != null) {
			Bundle bundle = msg.getData();

			double resolution = bundle.getDouble("resolution");
			int width = bundle.getInt("width");
			int height = bundle.getInt("height");

			// Only xmin is tested for NaN. Bundle.getDouble returns 0.0 for a missing key, so an
			// absent xmin is still reported.
			double xmin = bundle.getDouble("xmin");
			double ymin = bundle.getDouble("ymin");
			double xmax = bundle.getDouble("xmax");
			double ymax = bundle.getDouble("ymax");
			// Report only if there is a valid extent
			if (!Double.isNaN(xmin)) {
				Envelope extent = new Envelope(xmin, ymin, xmax, ymax);
				mapView.extentListener.onExtentChanged(extent, resolution,
						width, height);
				handled = true;
			}
		}
		return handled;
	}

}
