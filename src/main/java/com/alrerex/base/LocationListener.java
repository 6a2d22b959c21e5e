/*
 * Tracks location through a LocationManager. The caller must assign locationManager before calling
 * any method that uses it. startGpsService picks the best enabled provider for coarse or fine
 * accuracy, seeds Utility's current latitude and longitude from that provider's last known fix,
 * and subscribes this object for updates; removeUpdates ends the subscription. The provider
 * callbacks keep isGpsDisabled and locationStatus current.
 */
package com.alrerex.base;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.alrerex.utility.Utility;

// Implementation for LocationListener...
public class LocationListener implements android.location.LocationListener
{
	private static final String CLASSNAME = "LocationActivity.MyLocationListener";
	
	public boolean isGpsDisabled = false;
	
	public int locationStatus;
	
	private int lastLocationStatus;	
	public static Location location;

	public LocationManager locationManager = null;
	public android.location.LocationListener locationListener = null;
	
	public enum Accuracy { COARSE, FINE }
	
	/**
	 * True only when both the GPS and the network providers are enabled; either one being off
	 * gives false.
	 */
	public boolean ensureGpsAvailable() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	
	public void startGpsService(Accuracy locationAccuracy) {
		// The object registers itself, so the callbacks below receive the updates requested here.
		locationListener = this;
		Criteria criteria = new Criteria();
		if (locationAccuracy == Accuracy.COARSE) {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		} else {
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
		}
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
	
		// With the second argument true, only enabled providers are considered; a null result
		// means nothing fits, so no fix is seeded and no updates are requested.
		String provider = locationManager.getBestProvider(criteria, true);
		if (null != provider) {
			Location location = locationManager.getLastKnownLocation(provider);
			
			if (null != location) {
				Utility.CURRENT_LOCATION_LAT = location.getLatitude();
				Utility.CURRENT_LOCATION_LNG = location.getLongitude();
			}
			
			// Asks for updates every 5000 ms at most, with a minimum distance of 0 metres, so no
			// movement threshold applies.
			locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
		}
	}
	
	@Override
	public void onLocationChanged(Location loc) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		Utility.logVerbose(CLASSNAME, "onProviderDisabled", "");
		isGpsDisabled = true;
	}

	@Override
	public void onProviderEnabled(String provider) {
		Utility.logVerbose(CLASSNAME, "onProviderEnabled", "");
		isGpsDisabled = false;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		locationStatus = status;
		// Logs only when the status differs from lastLocationStatus; status codes other than the
		// three checked below are not logged.
		if (locationStatus !=  this.lastLocationStatus) {
			if (locationStatus == LocationProvider.OUT_OF_SERVICE) {
				Utility.logInfo(CLASSNAME, "onStatusChanged", provider + " = OUT_OF_SERVICE");
			} else if (locationStatus == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				Utility.logInfo(CLASSNAME, "onStatusChanged", provider + " = TEMPORARILY_UNAVAILABLE");
			} else if (locationStatus == LocationProvider.AVAILABLE) {
				Utility.logInfo(CLASSNAME, "onStatusChanged", provider + " = AVAILABLE");
			}
		}
	}
	
	public void removeUpdates() {		
		locationManager.removeUpdates(this);
	}
}
