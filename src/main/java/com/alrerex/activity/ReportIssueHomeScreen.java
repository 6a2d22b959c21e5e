/*
 * Runs the home tab from which a user starts reporting an issue, and keeps shared state in Utility
 * current while it is open. onCreate copies the compass heading into Utility.CURRENT_ORIENTATION,
 * starts a location fix limited to 30 seconds, and loads pending reports in the background,
 * opening a drawer when there are any. A report is built through a chain of activity results: the
 * drawer action launches a camera, recorder or picker, the returned media URI is filed into a
 * Utility media list, EditLocationScreen supplies coordinates, and ReportingScreen receives them.
 * Dialogs and the back key also read and reset Utility fields that other screens share.
 */
package com.alrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.syvonor.R;
import com.alrerex.base.LocationListener;
import com.alrerex.base.Screen;
import com.alrerex.entity.IssueEntity;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.JSONParser;
import com.alrerex.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class ReportIssueHomeScreen extends Screen implements View.OnClickListener {
    private static final String CLASSNAME       = ReportIssueHomeScreen.class.getSimpleName();
	
	/**
	 * Request codes for onActivityResult; they share one switch with
	 * DrawerScreen.EDIT_MEDIA_DRAWER and PENDING_REPORTS_DRAWER, so a clash in value would not
	 * compile there.
	 */
	private static final int ATTACH_MEDIA = 	1;
	private static final int CHOOSE_LOCATION = 	2;
	/**
	 * Dialog ids passed to onCreateDialog, which returns a built dialog for either of them.
	 */
	private static final int EMERGENCY_DIALOG=3;
	/**
	 * Set in onCreate; the weak reference does not keep a finished activity alive, and onKeyDown
	 * finishes the screen through it.
	 */
	public static WeakReference<ReportIssueHomeScreen> appInstance = null;
	
    private LocationListener locationListener;
    
	private static AlertDialog.Builder mAlertbox;
	private Button					mReportIssueButton;
	/**
	 * Static, so it outlives this instance; onCreate sets it from the start extras and it is only
	 * logged here.
	 */
	static private Boolean			mBackFromCamera		=	false;
	/**
	 * Stops location updates after 30 seconds; MyLocationListener cancels it earlier once a fix is
	 * precise enough.
	 */
	private CountDownTimer gpsTimer;
	private CountDownTimer networkTimer;
	 private static final int GPS_DISABLED_DIALOG = 4;
	 private SensorManager sensorManager = null;
	 
	 /**
	  * For TYPE_ORIENTATION events, values[0] is the azimuth in degrees, and it is copied into the
	  * shared field on each event; registered in onCreate and unregistered in onDestroy.
	  */
	 private SensorEventListener orientationListener = new SensorEventListener() {
	     public void onSensorChanged(SensorEvent e) {
	            if (e.sensor.getType() == Sensor.TYPE_ORIENTATION) {
	                    Utility.CURRENT_ORIENTATION = e.values[0];
	            }
	    }

	   public void onAccuracyChanged(Sensor s, int accuracy) {
	    }
	};
	/**
	 * Logs the current call stack, then builds the dialog for the id; unknown ids, or a build that
	 * throws, give null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
      Utility.logInfo(CLASSNAME, "onCreateDialog", "id="+id);
      // Builds one "class.method@line" entry per stack frame, separated by newlines.
      String callstack = "";
      for (StackTraceElement st : Thread.currentThread().getStackTrace())
      {
      	callstack += st.getClassName()+"."+st.getMethodName()+"@"+st.getLineNumber()+"\n";
      }
      Utility.logInfo(CLASSNAME, "onCreateDialog", callstack);
      
		switch(id)
	   	{
	   	// The title, message and dial button all use Utility.EMERGENCY_NUMBER; if it is null,
	   	// toString throws, the error is logged and null is returned.
	   	case EMERGENCY_DIALOG:
	  		try
			{
				return new AlertDialog.Builder(this)
		   	     .setTitle(getString(R.string.alertmsg_emergency_title))
		   	     .setMessage(getString(R.string.alertmsg_emergency)+" "+Utility.EMERGENCY_NUMBER.toString())
		   	     .setPositiveButton
		   	     ( getString(R.string.alertmsg_emergency_dial)+Utility.EMERGENCY_NUMBER.toString(), 
	        		 new DialogInterface.OnClickListener() 
					{
	        		 	private final String CLASSNAME = "ReportIssueHomeScreen.EmergencyDial911Button";
						public void onClick(DialogInterface dialog, int whichButton)
						{
							logClick(CLASSNAME,null);
							
							// ACTION_CALL places the call at once instead of opening the dialer,
							// which on Android needs the CALL_PHONE permission.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:"+Utility.EMERGENCY_NUMBER.toString()));
							startActivity(callIntent);
							Utility.logInfo(CLASSNAME, "onCreateDialog","call intent finish");
							// Both buttons set the shared number back to null once they are
							// handled.
							Utility.EMERGENCY_NUMBER=null;
						}
	        		 }
	             )
	             .setNegativeButton
	             ( getString(R.string.alertmsg_emergency_close), 
	        		new DialogInterface.OnClickListener() 
					{
		        		private final String CLASSNAME = "ReportIssueHomeScreen.EmergencyCancelButton";
						public void onClick(DialogInterface dialog, int whichButton)
						{
							logClick(CLASSNAME,null);
							
							Utility.EMERGENCY_NUMBER=null;
						}
	        		}
	             )
	             .create();
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onCreateDialog.EMERGENCY_NUMBER", e, "");
			}
			return null;
	   	// The OK button opens the system location settings; if building throws, control falls
	   	// through to default and returns null.
	   	case GPS_DISABLED_DIALOG:
	   		try
	   		{
	   			return new AlertDialog.Builder(this)
	   				.setTitle(getString(R.string.alertmsg_gps_disabled_title))
	   				.setMessage(getString(R.string.alertmsg_gps_disabled))
	   				.setPositiveButton(getString(R.string.alertmsg_ok),
	   						new DialogInterface.OnClickListener() {
	   						private final String CLASSNAME = "ReportIssueHomeScreen.GpsDisabledButton";
	   				          public void onClick(DialogInterface dialog, int id) { 
	   				        	 Screen.logClick(CLASSNAME,null);
	   				        	 final Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	   				               startActivity(gpsOptionsIntent);
	   				          }})
	   				     .create();
	   		}catch(Exception e)
	   		{
	   			Utility.logError(CLASSNAME, "onCreateDialog.GPS_DISABLED_DIALOG", e, "");
	   		}
	   	default:
	   		return null;
	   	}	
   }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		// All setup shares one try, so a failure at any step logs the error and skips every later
		// step. requestWindowFeature must run before setContentView, and the view lookups must run
		// after it.
		try
		{
			super.onCreate(savedInstanceState);		
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.reportissuehomescreen);
			
			appInstance = new WeakReference<ReportIssueHomeScreen>(this);
			
			Bundle extra = getIntent().getExtras();
			// mBackFromCamera is static, so it is reset on every create. It is true only when this start
			// carried "#backFromCamera".
			mBackFromCamera = false;
			if( extra != null )
			{
				mBackFromCamera = extra.getBoolean("#backFromCamera");
				Utility.logInfo(CLASSNAME, "onCreate", "flag == "+mBackFromCamera );
				Utility.logInfo(CLASSNAME, "onCreate", "mAlertbox == "+mAlertbox );
			}
			
			mReportIssueButton = (Button) findViewById(R.id.reportanissuebutton);
			mReportIssueButton.setOnClickListener(this);

			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); 
			// SENSOR_DELAY_UI gives a rate suited to updating the UI rather than the fastest rate.
			sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI); 
			
			startUpGps();
			
			checkForNetworkConnectivity();
			
			// The pending reports are loaded in the background and checked once they are loaded.
			new doGetPendingReports().execute();
		
		} catch(Exception e) 
		{
			Utility.logError(CLASSNAME, "onCreate", e, "");
		}
	}
	
	
	@Override
	public void onResume()
	{
		// When another screen has flagged a submitted or saved report, the tab host moves to My
		// Reports; the flags are not cleared here.
		this.getSharedPreferences("UserPrefs", MODE_PRIVATE);
		
			if( Utility.REPORT_SUBMITTED || Utility.REPORT_SAVED )
			{
				CSTabActivity.tabHost.setCurrentTab(Utility.TAB_INDEX_MY_REPORTS);
			}
		
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.quitmenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
        case R.id.quit_button:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Creates the location listener, prompts when GPS is off, asks for coarse updates on a real
	 * device only, and starts a timer that ends updates after 30 seconds.
	 */
	private void startUpGps()
	{
		Utility.logInfo(CLASSNAME, "startUpGps", "Registering Listener...");
		
		locationListener = new MyLocationListener();
		
		Utility.logInfo(CLASSNAME, "startUpGps", "ensureGpsAvailable="+locationListener.ensureGpsAvailable());
		if( !locationListener.ensureGpsAvailable() )
		{
			onCreateDialog(GPS_DISABLED_DIALOG).show();
		}
        
        // 30000 ms in total with 3000 ms ticks; onTick does nothing, and only onFinish acts.
        gpsTimer = new CountDownTimer(30000, 3000) 
        {
      	     public void onTick(long millisUntilFinished) 
      	     {
      	     }
      	     public void onFinish() 
      	     {
      	          locationListener.removeUpdates();
      	     }
      	};
      	
      	// The timer below is started even when no service was started, so removeUpdates still runs
      	// when it ends.
      	if( Utility.isDevice() )
      	{
      		Utility.logDebug(CLASSNAME, "startUpGps", "Starting GPS service...");
      		locationListener.startGpsService(LocationListener.Accuracy.COARSE);
      	}
      	
      	Utility.logDebug(CLASSNAME, "startUpGps", "Setting GPS Timer...");
      	gpsTimer.start();
	}
	
	private void checkForNetworkConnectivity()
	{
		networkTimer = new CountDownTimer(3000, 1000) 
        {
      	     public void onTick(long millisUntilFinished) 
      	     {
      	     }
      	     public void onFinish() 
      	     {
      	     }
      	};
      	networkTimer.start();
	}
	
	/**
	 * Runs once the background load has filled Utility.PENDING_REPORTS; a non-empty list opens the
	 * drawer, and its result reaches activityViewPendingReports.
	 */
	private void checkForPendingReports()
	{
		Utility.logDebug(CLASSNAME, "checkForPendingReports", "Pending reports: "+Utility.PENDING_REPORTS.size());
		if( !Utility.PENDING_REPORTS.isEmpty() )
		{
			Intent intent = new Intent(this, DrawerScreen.class);
			intent.putExtra("DrawerSequence", DrawerScreen.PENDING_REPORTS_DRAWER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, DrawerScreen.PENDING_REPORTS_DRAWER);
		}
	}
	
	@Override  
	public Object onRetainNonConfigurationInstance() 
	{
		return 1;
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Clears the static builder so it no longer references this activity's context.
			if( mAlertbox!=null)
			{
				mAlertbox = null;
			}
	            super.onDestroy();
	            
	            // The orientation listener registered in onCreate is removed here.
	            sensorManager.unregisterListener(orientationListener);
	    	} 
	    	catch (Exception e) 
	    	{
	    		Utility.logError(CLASSNAME, "", e, "");
	    	}
	}
	
	/** Launches the DrawerScreen which opens a "drawer" window with options */
	public void onClick(View v) 
	{
		try
		{
			// Report an Issue
			if(v == mReportIssueButton)
			{
				Intent intent = new Intent(this, DrawerScreen.class);
				intent.putExtra("DrawerSequence", DrawerScreen.EDIT_MEDIA_DRAWER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, DrawerScreen.EDIT_MEDIA_DRAWER);
			}
		} 
		catch (Exception e) 
		{
			Utility.logError(CLASSNAME, "onClick", e, "");
		}
	}
	

	
    /*****************************************/
    /* Intercepts the Android Back Key   */
    /*****************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	try
        	{
        		Utility.logVerbose(CLASSNAME, "onKeyDown", "");
        		// Leaving the home screen resets the three shared report lists to empty ones.
        		Utility.REPORTS_MY_CITY = new ArrayList<>();
        		Utility.REPORTS_MY_REPORTS = new ArrayList<IssueEntity>();
        		Utility.LOCAL_NEWS_FEED_LIST = new ArrayList<>();
        		   
                appInstance.get().finish();
        	}
        	catch(Exception e) 
        	{
        		Utility.logError(CLASSNAME, "", e, "");
        	}
        }
        // The key is still passed to the base class after finishing.
        return super.onKeyDown(keyCode, event);
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try 
		{
			// Each request code goes to its own handler; codes not listed are ignored.
			switch(requestCode){
				case ATTACH_MEDIA:
					activityCreateMedia(requestCode, resultCode, data);
				break;
				case CHOOSE_LOCATION:
					activityChooseLocation(requestCode, resultCode, data);
				break;
				case DrawerScreen.EDIT_MEDIA_DRAWER:
					activityEditMedia(requestCode, resultCode, data);
				break;
				case DrawerScreen.PENDING_REPORTS_DRAWER:
					activityViewPendingReports(requestCode, resultCode, data);
				break;
			}
		} 
		catch (Exception e) 
		{
			Utility.logError(CLASSNAME, "onActivityResult", e, "");
		}
	}
	
	
	/**
	 * Files the returned media URI by a substring of its path, then asks EditLocationScreen for a
	 * location. The order of checks matters: a path such as "/video/media/12" is stored as video.
	 * A path with none of the three words goes into no list but is still forwarded. The result
	 * must carry a data URI.
	 */
	private void activityCreateMedia(int requestCode, int resultCode, Intent data)
	{
		 if (resultCode == Activity.RESULT_OK) 
 		{
			 Intent mainIntent = new Intent(this, EditLocationScreen.class);
				// Check the types of media that have been added and put them in the lists
				if( data.getData().getPath().contains("video") )
				{
					Utility.REPORT_MEDIA_VIDEOS.add(data.getData());
				}
				else if( data.getData().getPath().contains("images") )
				{
					Utility.REPORT_MEDIA_IMAGES.add(data.getData());
				}
				else if( data.getData().getPath().contains("audio") )
				{
					Utility.REPORT_MEDIA_AUDIO.add(data.getData());
				}
				
				// Copies the result's extras onto the location request, and "CreateLocation" marks
				// it as a new location.
				mainIntent.putExtras(data);
				mainIntent.putExtra("CreateLocation", true);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        startActivityForResult(mainIntent,CHOOSE_LOCATION);
         }
	}
	
	/**
	 * Queries the content resolver for the URI, reads DATE_TAKEN as milliseconds since the epoch
	 * and shows it in a toast. Any failure, such as an empty cursor or a missing column, returns
	 * null.
	 */
	private Date getPhotoCapturedDate(Uri uri_path)
	{
		Date date;
		try {          
		final Cursor cursor = getContentResolver().query(uri_path, null, null, null, null);        
		cursor.moveToFirst();        
		final int column_index_date_taken=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);        
		final String date_taken=cursor.getString(column_index_date_taken);
		date = new Date(Long.parseLong(date_taken));           
		Toast.makeText(this, "Date :"+date, Toast.LENGTH_LONG).show();
		
		} catch (final Exception e) {
			e.printStackTrace(); 
			date=null;
		}
		return date;
	}
	/**
	 * Forwards the map result to ReportingScreen only when it carries "IssueLat"; that screen is
	 * started without expecting a result.
	 */
	private void activityChooseLocation(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			// Take the coordinates from the map and put them in the ReportingScreen
			if( data.hasExtra("IssueLat") )
			{
				Intent intent = new Intent(this, ReportingScreen.class);
				intent.putExtras(data);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * The "Action" extra defaults to 0; only VIEW_ALL_PENDING acts, setting REPORT_SAVED and
	 * moving to the My Reports tab.
	 */
	private void activityViewPendingReports(int requestCode, int resultCode, Intent data)
	{
		if( resultCode == Activity.RESULT_OK )
		{
			int action = data.getIntExtra("Action", 0);
			if( action == DrawerScreen.VIEW_ALL_PENDING )
			{
				Utility.REPORT_SAVED = true;
				CSTabActivity.tabHost.setCurrentTab(Utility.TAB_INDEX_MY_REPORTS);
				
			}
		}
	}
	/**
	 * Maps the drawer's "Action" to a media source. Every launch uses ATTACH_MEDIA, so each result
	 * returns through activityCreateMedia; an unknown action does nothing.
	 */
	private void activityEditMedia(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			int action = data.getIntExtra("Action", 0);
			switch(action)
			{
			case DrawerScreen.CREATE_IMAGE:				// Take a picture
				Intent startCameraIntent = new Intent(this, CameraScreen.class);
				startCameraIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(startCameraIntent, ATTACH_MEDIA);
				
			break;
			case DrawerScreen.CREATE_VIDEO:				// Record a video
				Intent startVideoCameraIntent = new Intent(this, CameraScreen.class);
				startVideoCameraIntent.putExtra("RecordVideo", true);
				startVideoCameraIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(startVideoCameraIntent, ATTACH_MEDIA);
				
			break;
			case DrawerScreen.CREATE_AUDIO:			// Record audio
				// Uses the system sound recorder in place of CameraScreen.
				Intent audioIntent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			    audioIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startActivityForResult(audioIntent, ATTACH_MEDIA);
			    
			break;
			case DrawerScreen.SELECT_IMAGE:	// Choose existing picture
				Intent getPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
				getPhotoIntent.setType("image/*");
				getPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
			    // createChooser lets the user pick which app supplies the image each time.
			    startActivityForResult(Intent.createChooser(getPhotoIntent, "Choose Image"), ATTACH_MEDIA);
			    
			break;
			case DrawerScreen.SELECT_VIDEO:	// Choose existing video
				Intent getVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
				getVideoIntent.setType("video/*");
				getVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
			    startActivityForResult(Intent.createChooser(getVideoIntent, "Choose Video"), ATTACH_MEDIA);
			    
			break;
			}
			
		}
	}
	
	/**
	 * Inner class, so it uses the outer activity for the system service and shares its gpsTimer.
	 */
	public class MyLocationListener extends LocationListener
	{
		public MyLocationListener() {
			locationManager = (LocationManager)ReportIssueHomeScreen.this.getSystemService(Context.LOCATION_SERVICE);
		}

		@Override
		public void onLocationChanged(Location loc) {
			final String format = "Lat: %1$s; Lng: %2$s; Accuracy: %3$s";
			String message = String.format(format, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
			Utility.logInfo(CLASSNAME, "onLocationChanged", message);
			
			// Every fix updates the shared coordinates, even one that is not precise.
			Utility.CURRENT_LOCATION_LAT = loc.getLatitude();
			Utility.CURRENT_LOCATION_LNG = loc.getLongitude();
	    	
			// Accuracy is in meters. A 45 m fix stops updates and cancels the timer, so onFinish
			// never runs; with a 150 m fix, listening continues until the 30 second timer ends.
			if( loc.getAccuracy() < 100 )
			{
				locationManager.removeUpdates(this);
		 	    gpsTimer.cancel();
			}
		}
	}
	
	/**
	 * Fetches this device's reports from the server, parses the JSON, stores them in the database
	 * and replaces the shared My Reports list; all of it runs on the background thread.
	 */
	public class doGetMyReports extends AsyncTask<Object, Object, Object> 
	{
		@Override
		protected Object doInBackground(Object... info)
		{
			String response = HTTPCalls.GetReportsByDeviceId(getParent());
			ArrayList<IssueEntity> reports = JSONParser.parseReports(response);
				
			Utility.DATABASE.updateMyReports(reports);
			Utility.REPORTS_MY_REPORTS = reports;
			
			return null;
		}

		@Override
		protected void onPostExecute(Object report)
		{
			
		}
	}
	
	/**
	 * Reads pending reports off the main thread; onPostExecute runs on the main thread with the
	 * result.
	 */
	private class doGetPendingReports extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... args) 
		{
			return Utility.DATABASE.getAllPendingReports();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object reports)
		{
			// Assigns a new list on the main thread rather than changing the existing one, so a
			// reader still holding the old reference keeps seeing the old contents.
			Utility.PENDING_REPORTS = (ArrayList<IssueEntity>) reports;
			checkForPendingReports();
		}
	}

}
