/*
 * Lets the user pick a report location on a tiled ArcGIS map by panning it, by jumping to a device
 * location fix, or by looking up a typed address, and hands the map center back to the launching
 * activity as IssueLat and IssueLng. onCreate starts a fine GPS listener and a one-shot network
 * listener and loads the map. It also starts a 10-second timer that offers to go on without
 * internet unless the map reports INITIALIZED first. On first window focus it launches
 * DrawerScreen, and onActivityResult sends the chosen action to useMap, useCurrentLocation,
 * useEnteredAddress or cancelLocationEditing. Media URIs from Utility's shared static lists are
 * copied at start, then either saved as a pending report or cleared on cancel. Location fixes are
 * written into Utility's shared current-location fields, which setMapView reads back.
 */
package com.alrerex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.syvonor.R;
import com.alrerex.base.LocationListener;
import com.alrerex.base.Screen;
import com.alrerex.entity.IssueEntity;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.JSONParser;
import com.alrerex.utility.Utility;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class EditLocationScreen extends Screen implements View.OnClickListener
{
	private static final String		CLASSNAME		= "EditLocationScreen";
	/**
	 * Ids passed to createDialog: CONNECTION_PROBLEM is shown only by the map timer, and
	 * SAVE_FOR_LATER only by cancelLocationEditing.
	 */
	private static final int		CONNECTION_PROBLEM		= 1;
	private static final int		SAVE_FOR_LATER			= 2;
	/**
	 * Static, so it holds the most recent address lookup started from onClick; each submit makes a
	 * new task because an AsyncTask instance can execute only once.
	 */
	private static doFetchLatLng	fetchLatLngTask;

	private SlidingDrawer			mAddressDrawer;
	private CountDownTimer			mConnectionTimer;
	/**
	 * Progress dialog created in doFetchLatLng.onPreExecute and dismissed in onPostExecute; the
	 * local of the same name in createDialog shadows it.
	 */
	private Dialog					dialog;
	private Button					mDone, mEnterNewAddress, mSubmitAddress;
	private EditText				mAddressEntry;
	private FrameLayout				mProgressLayout;
	private GraphicsLayer			mGraphicsLayer;
	private ImageView				mCrosshairs;
	private MapView					mMapView;
	private NetworkLocationListener	mNetworkLocationListener;
	private PictureMarkerSymbol		mCurrentLocationMarker;
	private RelativeLayout			mInstructions;
	private TextView				mInstructionsTitle, mInstructionsText, mLocationIndicator, mCancel;
	/**
	 * mFirstArrival makes onWindowFocusChanged open the drawer only once; while mLocationUsingMap
	 * is true, location fixes move only the marker and never recenter the map.
	 */
	private boolean					mFirstArrival, mLocationUsingMap;
	/**
	 * Copies of Utility's shared media lists taken in setMediaArrays; saveForLater builds the
	 * pending report from these copies.
	 */
	private ArrayList<Uri>			mIssueMediaImages	= new ArrayList<Uri>();
	private ArrayList<Uri>			mIssueMediaVideo	= new ArrayList<Uri>();
	private ArrayList<Uri>			mIssueMediaAudio	= new ArrayList<Uri>();
	private MyLocationListener		mLocationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.editlocationscreen);

		// Default to map location
		mLocationUsingMap = true;

		mLocationListener = new MyLocationListener();
		// Both listeners deliver fixes to onLocationUpdated, and onDestroy removes both.
		mLocationListener.startGpsService(LocationListener.Accuracy.FINE);
		mNetworkLocationListener = new NetworkLocationListener();
		mNetworkLocationListener.startListening();

		mInstructions = (RelativeLayout) findViewById(R.id.instructionsInfo);
		mProgressLayout = (FrameLayout) findViewById(R.id.progress_bar_layout);
		mInstructionsTitle = (TextView) findViewById(R.id.instructionsInfoTitle);
		mInstructionsText = (TextView) findViewById(R.id.instructionsInfoText);

		mDone = (Button) findViewById(R.id.instructionsButtonDone);
		mDone.setOnClickListener(this);
		// onClick has no branch for the progress overlay, so tapping it does nothing.
		mProgressLayout.setOnClickListener(this);

		mEnterNewAddress = (Button) findViewById(R.id.newAddressButton);
		mEnterNewAddress.setOnClickListener(this);

		mAddressDrawer = (SlidingDrawer) findViewById(R.id.searchByAddressDrawer);

		mAddressEntry = (EditText) findViewById(R.id.optionsDrawerAddressEntry);

		mSubmitAddress = (Button) findViewById(R.id.optionsDrawerSubmitButton);
		mSubmitAddress.setOnClickListener(this);

		mCancel = (TextView) findViewById(R.id.editLocationHeaderCancel);
		mCancel.setOnClickListener(this);

		mLocationIndicator = (TextView) findViewById(R.id.locationIndicatorText);

		mMapView = (MapView) findViewById(R.id.mapView);
		// Base map tiles come from the URL in the url_map_tiles string resource.
		mMapView.addLayer(new ArcGISTiledMapServiceLayer(this, getString(R.string.url_map_tiles)));
		mMapView.setOnStatusChangedListener(new OnStatusChangedListener()
		{
			private static final long	serialVersionUID	= 1L;

			public void onStatusChanged(View source, STATUS status)
			{
				// Only INITIALIZED is handled; any other status leaves the timer running, so the
				// connection dialog still appears when it runs out.
				if (STATUS.INITIALIZED == status)
				{
					Utility.logDebug(CLASSNAME, "mapviewstatus", "status OK, cancel timer");
					// Cancelling here is what keeps the CONNECTION_PROBLEM dialog from appearing
					// once the map has loaded.
					mConnectionTimer.cancel();
					mDone.setEnabled(true);
					mProgressLayout.setVisibility(View.GONE);
					mCrosshairs.setVisibility(View.VISIBLE);
				}
			}
		});

		// Snapshot the shared media lists before any dialog path can clear them.
		setMediaArrays();

		startMapConnection();

		mMapView.setOnPanListener(new OnPanListener()
		{
			private static final long	serialVersionUID	= 1L;

			// Refreshes the indicator while the map is dragged, using the map center with Y as
			// latitude and X as longitude.
			public void postPointerMove(float fromX, float fromY, float toX, float toY)
			{
				try
				{
					// Format-then-parse rounds to at most five decimals and drops trailing zeros:
					// 47.1234567 formats to "47.12346" and prints as 47.12346, while 12.0 formats
					// to "12" and prints as 12.
					DecimalFormat df = new DecimalFormat("###.#####");
					String label = getResources().getString(R.string.location_indicator_text_label);
					String value = String.format(getResources().getString(R.string.location_indicator_text_value),
							df.parse(df.format(mMapView.getCenter().getY())).toString(), df.parse(df.format(mMapView.getCenter().getX())).toString());

					mLocationIndicator.setText(label + " " + value);
				} catch (Exception e)
				{
					Utility.logError(CLASSNAME, "", e, "");
				}
			}

			public void postPointerUp(float fromX, float fromY, float toX, float toY)
			{
			}

			public void prePointerMove(float fromX, float fromY, float toX, float toY)
			{
			}

			public void prePointerUp(float fromX, float fromY, float toX, float toY)
			{
			}
		});

		mCrosshairs = (ImageView) findViewById(R.id.crosshairs);

		// Marker image that setMapView and onLocationUpdated place at the shown location.
		mCurrentLocationMarker = new PictureMarkerSymbol(getResources().getDrawable(R.drawable.current_location));

		mGraphicsLayer = new GraphicsLayer(this);
		mMapView.addLayer(mGraphicsLayer);
		// Passing true forces the office location from resources, so the map always opens far out
		// on that point, whatever fix is stored.
		setMapView(Utility.MAP_ZOOM_LEVEL_FAROUT, true);

		// Set last so the first focus after creation launches the drawer.
		mFirstArrival = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case DrawerScreen.EDIT_LOCATION_DRAWER:
			{
				if (resultCode == RESULT_OK)
				{
					// The drawer reports the chosen mode in the Action extra; a value that matches
					// no case, or a result other than RESULT_OK, changes nothing.
					int action = data.getIntExtra("Action", 0);
					switch (action)
					{
						case DrawerScreen.USE_MAP:
						{
							useMap();
							break;
						}
						case DrawerScreen.USE_CURRENT_LOCATION:
						{
							useCurrentLocation();
							break;
						}
						case DrawerScreen.ENTER_AN_ADDRESS:
						{
							useEnteredAddress();
							break;
						}
						case DrawerScreen.CANCEL:
						{
							cancelLocationEditing();
							break;
						}
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds, but does not show, one of the two dialogs; it returns null for an unknown id or when
	 * building throws.
	 */
	private Dialog createDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{

			case CONNECTION_PROBLEM:
			{
				try
				{
					dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alert_no_connection))
							.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// This dialog only appears when the map missed INITIALIZED
									// within the timer, so accepting returns fixed coordinates
									// flagged with IssueNoInternet rather than a map center.
									getIntent().putExtra("IssueLat", 90.000000);
									getIntent().putExtra("IssueLng", 0.000000);
									getIntent().putExtra("IssueNoInternet", true);
									setResult(RESULT_OK, getIntent());
									finish();
								}
							}).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{

									// Declining discards media from both the shared and local
									// lists and finishes with no result set, so the caller gets
									// Android's default RESULT_CANCELED.
									clearMediaArrays();
									finish();
								}
							}).create();
				} catch (Exception e)
				{
					Utility.logError(CLASSNAME, "onCreateDialog", e, "");
					dialog = null;
				}
				break;
			}

			case SAVE_FOR_LATER:
				try
				{
					// Both answers finish with RESULT_OK and no data; only the positive one stores
					// a pending report first.
					dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alert_save_message))
							.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									saveForLater();

									Utility.REPORT_MEDIA_IMAGES.clear();
									Utility.REPORT_MEDIA_VIDEOS.clear();
									Utility.REPORT_MEDIA_AUDIO.clear();

									setResult(RESULT_OK);
									finish();
								}
							}).setNegativeButton(R.string.alert_save_no, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Declining drops the shared media without saving anything.
									Utility.REPORT_MEDIA_IMAGES.clear();
									Utility.REPORT_MEDIA_VIDEOS.clear();
									Utility.REPORT_MEDIA_AUDIO.clear();

									setResult(RESULT_OK);
									finish();
								}
							}).create();
				} catch (Exception e)
				{
					Utility.logError(CLASSNAME, "onCreateDialog", e, "");
					dialog = null;
				}
				break;

		}

		// Prevent dialogs from being dismissed by touching the screen
		if (dialog != null)
		{
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		Utility.logInfo(CLASSNAME, "onDestroy", "Removing Location Listener...");
		super.onDestroy();
		// A screen left before the map is up no longer raises the connection dialog.
		mConnectionTimer.cancel();
		// Remove the listener you previously added
		mLocationListener.removeUpdates();
		mNetworkLocationListener.removeUpdates();
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v)
	{
		// Done returns the current map center, Y as IssueLat and X as IssueLng, in the same intent
		// that launched this screen.
		if (v == mDone)
		{
			getIntent().putExtra("IssueLat", mMapView.getCenter().getY());
			getIntent().putExtra("IssueLng", mMapView.getCenter().getX());
			setResult(RESULT_OK, getIntent());
			finish();
			// Zero for both animations closes the screen without a transition.
			overridePendingTransition(0, 0);
		} else if (v == mSubmitAddress)
		{
			// A new task on every submit; the drawer closes while the lookup runs.
			fetchLatLngTask = new doFetchLatLng();
			fetchLatLngTask.execute(mAddressEntry.getText().toString());
			mAddressDrawer.animateClose();
		} else if (v == mEnterNewAddress)
		{
			// Clears the previous address before reopening the drawer.
			mAddressEntry.setText("");
			mAddressDrawer.animateOpen();
		} else if (v == mCancel)
			cancelLocationEditing();
	}

	/**
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Focus changes many times, for example on return from the drawer, so the flag limits the
		// drawer launch to the first one.
		if (mFirstArrival)
		{
			Intent openDrawer = new Intent(this, DrawerScreen.class);
			openDrawer.putExtra("DrawerSequence", DrawerScreen.EDIT_LOCATION_DRAWER);
			openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// The choice comes back in onActivityResult under the EDIT_LOCATION_DRAWER request
			// code.
			startActivityForResult(openDrawer, DrawerScreen.EDIT_LOCATION_DRAWER);
			mFirstArrival = false;
		}
	}

	/**
	 * Reached from the header cancel link or the drawer; with neither CreateLocation nor
	 * EditLocation in the intent it does nothing, and with both only CreateLocation is handled.
	 */
	private void cancelLocationEditing()
	{
		// Check to see if the user canceled out of editing the location value
		// or initial creation of Issue Report
		// When initially creating a new report, make sure/show that the user
		// wants to delete any media values they already added to the report.
		if (getIntent().hasExtra("CreateLocation"))
		{
			// User tapped the cancel link while in the initial Issue Report,
			// make sure before discarding values
			getIntent().removeExtra("CreateLocation");
			// The CreateLocation extra is removed before the dialog shows, so a later cancel tap
			// with no EditLocation extra does nothing instead of showing it again.
			createDialog(SAVE_FOR_LATER).show();
		}
		// User tapped the cancel link while in editing the Issue Report location
		// value
		else if (getIntent().hasExtra("EditLocation"))
		{
			getIntent().removeExtra("EditLocation");
			// Cancelling an edit of an existing report closes with RESULT_OK and no coordinates.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Empties both Utility's shared lists and this screen's copies.
	 */
	private void clearMediaArrays()
	{
		Utility.logInfo(CLASSNAME, "clearMediaArrays", "Clearing Media Arrays...");
		Utility.REPORT_MEDIA_IMAGES.clear();
		Utility.REPORT_MEDIA_VIDEOS.clear();
		Utility.REPORT_MEDIA_AUDIO.clear();
		mIssueMediaImages.clear();
		mIssueMediaVideo.clear();
		mIssueMediaAudio.clear();
	}

	private void saveForLater()
	{
		// The creation time is formatted in UTC with the shared pattern, so the stored text does
		// not depend on the device time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(Utility.PARSE_DATE_FORMAT_PATTERN);
		// Set the timezone to UTC
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		IssueEntity issue = new IssueEntity();
		// No location is chosen on this path, so the report gets the same fixed coordinates the
		// no-connection path returns, plus the unspecified report type.
		issue.Latitude = "90.0";
		issue.Longitude = "0.0";
		issue.ReportType = getString(R.string.label_report_unspecified);
		// The current date
		issue.DateCreated = dateFormat.format(new Date());

		// Reuse the id of an existing pending item so it is updated
		if (getIntent().hasExtra("PendingId")) issue.Id = getIntent().getIntExtra("PendingId", 0);

		// Order is images, then video, then audio, so the thumbnail below is the first image if
		// any, else the first video, else the first audio, else empty.
		ArrayList<Uri> mediaItems = new ArrayList<Uri>();
		mediaItems.addAll(mIssueMediaImages);
		mediaItems.addAll(mIssueMediaVideo);
		mediaItems.addAll(mIssueMediaAudio);

		Utility.logInfo(CLASSNAME, "saveForLater", "mediaItems.size()=" + mediaItems.size());

		// Set the Image Uri in the issue item, so that it can be shown
		// in the ListView in the report list
		issue.Image = mediaItems.size() > 0 ? mediaItems.get(0).toString() : "";

		Utility.DATABASE.savePendingReport(issue, mediaItems);

		// Shared flag set once the report has been handed to the database.
		Utility.REPORT_SAVED = true;

		clearMediaArrays();
	}

	/*
	 * Initiate a countdown timer for 10 seconds to check for the possibility
	 * that the device has no connection to either the data services or the Wi-Fi
	 * network, the users declination to turn on the connection after being asked
	 * to do so, or some other condition.
	 */
	private void startMapConnection()
	{
		// 10000 ms in all with 1000 ms ticks; onTick does nothing, so only onFinish matters, 10
		// seconds after start unless INITIALIZED or onDestroy cancels it first.
		mConnectionTimer = new CountDownTimer(10000, 1000)
		{
			public void onTick(long millisUntilFinished)
			{
			}

			public void onFinish()
			{
				Utility.logDebug(CLASSNAME, "timerfunction", "no connection!");
				try
				{
					createDialog(CONNECTION_PROBLEM).show();
					// The progress overlay is hidden only if showing the dialog did not throw.
					mProgressLayout.setVisibility(View.GONE);
				} catch (WindowManager.BadTokenException e)
				{
					// There is no activity to attach to
				}
			}
		};
		mConnectionTimer.start();
	}

	/*
	 * Zooms the map to the current location at the given zoom level. If the
	 * boolean is true, or no current location is known, the office location is
	 * used instead.
	 */
	private void setMapView(double loadZoom, boolean isLocationNull)
	{
		// Reads the shared fix written by onLocationUpdated, narrowed to float.
		float latitude = (float) Utility.CURRENT_LOCATION_LAT;
		float longitude = (float) Utility.CURRENT_LOCATION_LNG;

		// Sets the starting point if the GPS and network have failed to
		// determine their locations.

		if (isLocationNull || latitude == 0 || longitude == 0)
		{
			// Exactly 0 in either coordinate counts as no fix, so a stored latitude of 0.0 with
			// any longitude falls back to the office location from resources.
			latitude = Float.parseFloat(getResources().getString(R.string.office_location_lat));
			longitude = Float.parseFloat(getResources().getString(R.string.office_location_lng));
		}

		mGraphicsLayer.clear();
		// The layer is cleared first, so only one marker is ever shown.
		mGraphicsLayer.addGraphic(new Graphic(new Point(longitude, latitude), mCurrentLocationMarker));
		// Envelope centered on the point, loadZoom wide and tall in map units, so smaller values
		// zoom in closer.
		Envelope env = new Envelope(new Point(longitude, latitude), loadZoom, loadZoom);
		mMapView.zoomTo(env);

		try
		{
			DecimalFormat df = new DecimalFormat("###.#####");
			String label = getResources().getString(R.string.location_indicator_text_label);
			// Same five-decimal rounding as the pan listener, applied here to the float values.
			String value = String.format(getResources().getString(R.string.location_indicator_text_value), df.parse(df.format(latitude)), df.parse(df
					.format(longitude)));

			mLocationIndicator.setText(label + " " + value);
		} catch (Exception e)
		{
			Utility.logError(CLASSNAME, "setMapView", e, "");
		}
	}

	/**
	 * New entries are added to separate lists, so clearing Utility's lists later leaves these
	 * intact until clearMediaArrays runs.
	 */
	private void setMediaArrays()
	{
		mIssueMediaAudio.clear();
		mIssueMediaAudio.addAll(Utility.REPORT_MEDIA_AUDIO);

		mIssueMediaImages.clear();
		mIssueMediaImages.addAll(Utility.REPORT_MEDIA_IMAGES);

		mIssueMediaVideo.clear();
		mIssueMediaVideo.addAll(Utility.REPORT_MEDIA_VIDEOS);
	}

	private void useMap()
	{
		// Leaves mLocationUsingMap unchanged, true unless another mode set it false, so location
		// fixes keep moving only the marker.
		mInstructionsTitle.setText(getResources().getString(R.string.use_map_info_title));
		mInstructionsText.setText(getResources().getString(R.string.use_map_info_text));
		mInstructions.setVisibility(View.VISIBLE);
	}

	private void useCurrentLocation()
	{
		// From here on, fixes with accuracy under 50 recenter the map in onLocationUpdated.
		mLocationUsingMap = false;
		mInstructionsTitle.setText(getResources().getString(R.string.current_location_info_title));
		mInstructionsText.setText(getResources().getString(R.string.current_location_info_text));
		mInstructions.setVisibility(View.VISIBLE);

		// Zoom to the current location
		setMapView(Utility.MAP_ZOOM_LEVEL_CLOSE, false);
	}

	private void useEnteredAddress()
	{
		// Also leaves map-only mode, so accurate fixes recenter the map as they do in
		// useCurrentLocation.
		mLocationUsingMap = false;
		mInstructionsTitle.setText(getResources().getString(R.string.enter_address_info_title));
		mInstructionsText.setText(getResources().getString(R.string.enter_address_info_text));
		mInstructions.setVisibility(View.VISIBLE);
		mEnterNewAddress.setVisibility(View.VISIBLE);
		mAddressDrawer.animateOpen();
	}

	/**
	 * Called by both listeners; stores the fix in Utility's shared fields, redraws the single
	 * marker, and recenters only outside map mode.
	 */
	public void onLocationUpdated(Location loc)
	{
		String messagePattern = "Lat: %1$s; Lng: %2$s; Accuracy: %3$s";
		Utility.logInfo(CLASSNAME, "onLocationChanged", String.format(messagePattern, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy()));
		Utility.CURRENT_LOCATION_LAT = loc.getLatitude();
		Utility.CURRENT_LOCATION_LNG = loc.getLongitude();

		float accuracy = loc.getAccuracy();
		Point currentLoc = new Point(loc.getLongitude(), loc.getLatitude());
		mGraphicsLayer.clear();
		Graphic myLocation = new Graphic(currentLoc, mCurrentLocationMarker);
		mGraphicsLayer.addGraphic(myLocation);
		// Use accuracy to determine whether to center the map at the currently
		// determined location
		// Only center at the location using the current location, not using
		// the map placement
		if (!mLocationUsingMap && accuracy < 50)
		{
			// getAccuracy is in meters, so a 30 m fix recenters and an 80 m fix only moves the
			// marker; setMapView then zooms close on the coordinates just stored.
			mMapView.centerAt(currentLoc);
			setMapView(Utility.MAP_ZOOM_LEVEL_CLOSE, false);
		}
	}

	public class MyLocationListener extends com.alrerex.base.LocationListener
	{

		public MyLocationListener()
		{
			super();
			// Fills the inherited locationManager field before onCreate calls startGpsService.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		public void onLocationChanged(Location loc)
		{
			onLocationUpdated(loc);
		}

	}

	public class NetworkLocationListener implements android.location.LocationListener
	{

		private LocationManager	mNetworkLocationManager;

		public NetworkLocationListener()
		{
			super();
			mNetworkLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		public void startListening()
		{
			// If the provider check throws, network_enabled stays false and no updates are
			// requested.
			boolean network_enabled = false;
			try
			{
				network_enabled = mNetworkLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Zero minimum time and distance ask for updates as often as the provider gives them;
			// onLocationChanged stops them after the first fix.
			if (network_enabled) mNetworkLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}

		public void removeUpdates()
		{
			try
			{
				mNetworkLocationManager.removeUpdates(this);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public void onLocationChanged(Location loc)
		{
			// One-shot: it unregisters on the first network fix, then passes that fix on.
			removeUpdates();
			onLocationUpdated(loc);
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

	public class doFetchLatLng extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread; the dialog is kept in the outer field so onPostExecute can
			// dismiss it.
			dialog = new Dialog(EditLocationScreen.this, R.style.Dialog);
			dialog.setContentView(R.layout.customdialog);
			dialog.show();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// Runs off the UI thread: the address text is sent as typed, and the parser turns the
			// JSON reply into the result.
			String json = HTTPCalls.getLatLngByAddress((String) params[0]);
			return JSONParser.parseLatLngFromAddress(json);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is cast to an ESRI Point; the map recenters at its current zoom and the
			// progress dialog closes.
			mMapView.centerAt((Point) result);
			dialog.dismiss();
		}
	}
}
