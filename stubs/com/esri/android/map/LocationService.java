// Stand-in for the mapping SDK's location service, which can't be had here: written from its
// callers (MapView, LocationServiceHandler).
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.LayerModel;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.Symbol;

/**
 * Shows the device location on the map with a marker symbol. start runs on the UI thread through
 * a LocationServiceHandler.
 */
public class LocationService {
	final LocationServiceInner locationServiceInner;
	private final MapView mapView;
	private final LocationServiceHandler handler;
	private volatile boolean started = false;
	private Symbol symbol;

	public LocationService(MapView mapView) {
		this.mapView = mapView;
		this.locationServiceInner = new LocationServiceInner(mapView.getContext());
		this.handler = new LocationServiceHandler(locationServiceInner);
	}

	public boolean isStarted() {
		return started;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
		locationServiceInner.postInvalidate();
	}

	public void start() {
		started = true;
		handler.sendEmptyMessage(0);
	}

	/**
	 * The layer drawing the location; it listens to every enabled location provider while shown.
	 */
	public class LocationServiceInner extends LayerView<LayerModel> implements
			LocationListener {
		private volatile Location location;

		LocationServiceInner(Context context) {
			super(context, null);
		}

		@Override
		protected LayerModel initModel() {
			return new LayerModel() {
				private static final long serialVersionUID = 1L;
			};
		}

		void uiStart() {
			if (getParent() == null)
				mapView.addView(this);
			LocationManager manager = (LocationManager) getContext()
					.getSystemService(Context.LOCATION_SERVICE);
			try {
				for (String provider : manager.getProviders(true)) {
					manager.requestLocationUpdates(provider, 1000, 0, this);
				}
			} catch (SecurityException e) {
				Log.e("LocationService", "No permission for the device location", e);
			}
		}

		void uiStop() {
			LocationManager manager = (LocationManager) getContext()
					.getSystemService(Context.LOCATION_SERVICE);
			manager.removeUpdates(this);
			mapView.removeView(this);
		}

		void onMapLoaded() {
			postInvalidate();
		}

		@Override
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Location at = location;
			if (at == null || !mapView.isLoaded()
					|| !(symbol instanceof MarkerSymbol))
				return;
			Point point = new Point(at.getLongitude(), at.getLatitude());
			SpatialReference sr = mapView.getSpatialReference();
			if (sr != null && sr.getID() != 4326) {
				point = (Point) GeometryEngine.project(point,
						SpatialReference.create(4326), sr);
			}
			Point screen = mapView.toScreenPoint(point);
			((MarkerSymbol) symbol).drawAt((float) screen.getX(),
					(float) screen.getY(), canvas);
		}
	}
}
