/*
 * Shows reports as a list or as pins on a tiled map, in one of two modes picked by the "MapType"
 * extra: "MyCity" fetches nearby or searched reports from a server, and any other value gives
 * "MyReport", which reads the device's own and pending reports from the local database and can
 * refresh its own reports from the server. Reports live in static lists on Utility, which
 * getReports and the doGetReportsHttp task fill and which bindReportsToList and bindReportsToMap
 * render before showView picks the visible tab. Flags on Utility carry state between screens and
 * decide what onResume reloads. doSubmitReport and doSubmitPendingReports upload pending reports,
 * move them into the report store and then reload. Dialogs and child screens use
 * MapActivityGroup.group.get(mapType) as their context, so onCreate must set mapType before any of
 * them run.
 */
package com.alrerex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.customcontrol.CustomIssueList;
import com.alrerex.entity.IssueEntity;
import com.alrerex.network.NetworkManager;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.JSONParser;
import com.alrerex.utility.Utility;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Acts as the click listener for the buttons registered in onCreate and for taps on list rows, so
 * onCreate must have wired those views before any event arrives.
 */
public class MapScreen extends Screen implements  
		View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String CLASSNAME = "MapScreen";
	/**
	 * Static, so it outlives any one instance; each new fetch first cancels the task stored here,
	 * and that task's onCancelled dismisses its own loading dialog.
	 */
	private static doGetReportsHttp getReportsHttp;
	/**
	 * Dialog ids for onCreateDialog; onResume and the submission tasks pick one from the outcome
	 * and show the built dialog directly.
	 */
	public static final int CASE_SUBMITTED_INBOUNDS = 1;
	public static final int CASE_SUBMITTED_OUTOFBOUNDS = 2;
	public static final int CASE_SUBMITTED = 3;
	public static final int CASES_SUBMITTED = 4;
	public static final int CASE_INCOMPLETE = 5;
	public static final int CASES_INCOMPLETE = 6;
	public static final int SUBMIT_NETWORK_ERROR = 7;

	/**
	 * Set in onCreate; the submission tasks read it from their background threads as the context
	 * passed to Utility.reportComplete.
	 */
	public static WeakReference<MapScreen> appInstance = null;
	public static Dialog mOverlayDialog;
	/**
	 * Holds only the literals "MyCity" or "MyReport" (set from the extra by equals) and is compared
	 * with == against the same literals, which matches because string literals are interned.
	 */
	private String mapType;
	
	/**
	 * Rebuilt on every bindReportsToList call; in MyReport mode it holds the pending reports first
	 * and the submitted ones after, so a row position is not a direct index into
	 * REPORTS_MY_REPORTS.
	 */
	private ArrayList<IssueEntity> mIssuesForList = new ArrayList<IssueEntity>();
	/**
	 * Bound to mIssueList, so its positions are the same as mIssuesForList's and onItemClick reads
	 * the tapped report from it.
	 */
	public CustomIssueList listAdapter = new CustomIssueList();

	// Report submission
	private Dialog mSubmitReportDialog;
	/**
	 * Used here only by fetchThumbnailImages, which downloads the MyCity thumbnails through it.
	 */
	private static NetworkManager network = new NetworkManager();
	
	
	// UI Components
	private ListView mIssueList;
	/**
	 * Looked up in both modes, but only wired to toggle the drawer in MyCity mode; in MyReport
	 * mode onCreate removes it from the toolbar.
	 */
	private ImageButton mOptionsDrawerButton;
	private ImageButton mRefreshButton;
	/**
	 * The drawer and its cancel, submit, address and current-location controls are assigned only
	 * in MyCity mode and stay null in MyReport mode.
	 */
	private TextView mOptionsCancelButton;
	private Button mOptionsSubmitButton;
	private Button mListViewTabButton;
	private Button mMapViewTabButton;
	private TextView mListViewNoReports;
	private TextView mMapViewReportCount;
	private EditText mOptionsSubmitText;
	private TextView mUseCurrentLocationButton;
	private TextView mPendingInstructions;
	private RelativeLayout mListViewContainer;
	private RelativeLayout mMapViewContainer;
	private SlidingDrawer mOptionsDrawer;
	private LinearLayout mToolbar;
	/**
	 * A single marker symbol built in initMapAndList and shared by every pin.
	 */
	private PictureMarkerSymbol mMapIcon;
	/**
	 * Holds the ReportGraphic pins; it is cleared before each rebind and at the start of each
	 * fetch.
	 */
	private GraphicsLayer mMapGraphicsLayer;
	private MapView mMapView;
    /**
     * Found by the same id as mMapViewReportCount, so both fields refer to one TextView.
     */
    private TextView mReportCount;
    /**
     * Set by onItemClick and read after the drawer returns by handleActivityResult and
     * submitPendingReport.
     */
    private IssueEntity mSelectedReport;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utility.logInfo(CLASSNAME, "onCreate", "");
		
		super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, or Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mycityhomescreen);

		appInstance = new WeakReference<MapScreen>(this);

		Intent intent = getIntent(); // Fetching Important bundle from intent
		// The launching intent must carry an extras bundle; a missing or different "MapType" value
		// selects MyReport mode.
		if ("MyCity".equals(intent.getExtras().getString("MapType")))
		{
			mapType = "MyCity";

			mOptionsDrawer = (SlidingDrawer) findViewById(R.id.optionsDrawer);
			mOptionsSubmitButton = (Button) findViewById(R.id.optionsDrawerSubmitButton);
			mOptionsSubmitText = (EditText) findViewById(R.id.optionsDrawerAddressEntry);
			mOptionsCancelButton = (TextView) findViewById(R.id.cancellink);
			mUseCurrentLocationButton = (TextView) findViewById(R.id.optionsUseCurrentLocation);
			mOptionsDrawerButton = (ImageButton) findViewById(R.id.optionstab);

			// Setup event listeners
			mOptionsSubmitButton.setOnClickListener(this);
			mOptionsCancelButton.setOnClickListener(this);
			mUseCurrentLocationButton.setOnClickListener(this);
			mOptionsDrawerButton.setOnClickListener(this);
		}
		else
		{
			mapType = "MyReport";
			
			mToolbar = (LinearLayout) findViewById(R.id.controlbuttons);

			mOptionsDrawerButton = (ImageButton) findViewById(R.id.optionstab);
			
			// MyReport mode has no options drawer, so its toggle button is removed from the
			// toolbar.
			mToolbar.removeView(mOptionsDrawerButton);
		}

		// Setup UI variables
		mPendingInstructions = (TextView) findViewById(R.id.pendingReportsInstructions);
		mMapViewTabButton = (Button) findViewById(R.id.mapviewtab);
		mListViewTabButton = (Button) findViewById(R.id.listviewtab);
		mRefreshButton = (ImageButton) findViewById(R.id.refreshButton);
		mMapViewContainer = (RelativeLayout) findViewById(R.id.mapViewContent);
		mMapViewReportCount = (TextView) findViewById(R.id.mapViewReportCount);
		mListViewContainer = (RelativeLayout) findViewById(R.id.ListViewContent);
		mIssueList = (ListView) findViewById(R.id.Issuelistview);
		mListViewNoReports = (TextView) findViewById(R.id.No_Reports);
        mReportCount = (TextView) findViewById(R.id.mapViewReportCount);				
        mMapView = (MapView) findViewById(R.id.mapView);

		// Setup event listeners
		mRefreshButton.setOnClickListener(this);
		mListViewTabButton.setOnClickListener(this);
		mMapViewTabButton.setOnClickListener(this);
		mIssueList.setOnItemClickListener(this);
		
		// Setup Map view
        initMapAndList(Utility.MAP_ZOOM_LEVEL_FAROUT);		
	}

	/**
	 * Android's showDialog calls this, and so does this class directly, which builds a new dialog
	 * on each call and chains .show(); those callers rely on the id being one of the seven
	 * constants, since any other id, or an exception while building, returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Utility.logInfo(CLASSNAME, "onCreateDialog", "type=" + id);
		
		try
		{
			switch (id)
			{
				case CASE_SUBMITTED_INBOUNDS:
					return new AlertDialog.Builder(MapActivityGroup.group.get(mapType))
							.setMessage(getString((R.string.alert_success_in_bounds)))
							.setPositiveButton(
									getString(R.string.alertmsg_ok), null)
							.create();
				case CASE_SUBMITTED_OUTOFBOUNDS:
					return new AlertDialog.Builder(MapActivityGroup.group.get(mapType))
							.setMessage(getString((R.string.alert_success_out_of_bounds)))
							.setPositiveButton(
									getString(R.string.alertmsg_ok), null)
							.create();
				case CASE_SUBMITTED:
					return new AlertDialog.Builder(MapActivityGroup.group.get(mapType))
							.setMessage(getString((R.string.alert_pending_case_submitted)))
							.setPositiveButton(
									getString(R.string.alertmsg_ok), null)
							.create();
				case CASES_SUBMITTED:
					return new AlertDialog.Builder(MapActivityGroup.group.get(mapType))
							.setMessage(getString((R.string.alert_submitted_pending)))
							.setPositiveButton(
									getString(R.string.alertmsg_ok), null)
							.create();
				case CASE_INCOMPLETE:
					return new AlertDialog.Builder(MapActivityGroup.group.get(mapType))
					.setMessage(getString((R.string.alert_incomplete_case)))
					.setPositiveButton(getString(R.string.alertmsg_ok), null)
					.create();
				case CASES_INCOMPLETE:
					return new AlertDialog.Builder(MapActivityGroup.group.get(mapType))
							.setMessage(getString((R.string.alert_pending_incomplete)))
							.setPositiveButton(
									getString(R.string.alertmsg_ok), null)
							.create();
				// Try again runs submitPendingReports, which resubmits every pending report,
				// whichever task failed.
				case SUBMIT_NETWORK_ERROR:
					return new AlertDialog.Builder(MapActivityGroup.group.get(mapType))
							.setMessage(getString(R.string.alert_network_error))
							.setPositiveButton(
									getString(R.string.alert_try_again),
									new DialogInterface.OnClickListener()
									{

										public void onClick(DialogInterface dialog, int which)
										{
											submitPendingReports();
										}
									})
							.setNegativeButton(getString(R.string.button_cancel), null)
							.create();
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			Utility.logError(CLASSNAME, "", e, "");
			return null;
		}
	}

	@Override
	protected void onResume()
	{
		Utility.logInfo(CLASSNAME, "onResume", "********************************************************");

		super.onResume();

		// Reset our details screen thumbnail image
		if (Utility.REPORT_DETAILS != null)
		{
			if (Utility.REPORT_DETAILS.FullImage != null)
			{
				Utility.REPORT_DETAILS.FullImage.recycle();
			}
		}

		// If the user just completed a new report, zoom their map to that location
		if (Utility.REPORT_SUBMITTED)
		{
			double zoomLevel = Utility.MAP_ZOOM_LEVEL_CLOSE;

			// User just completed a report; set their map point to the current location's point marker
			Point pointOnMap = new Point(Utility.REPORT_SUBMITTED_LNG, Utility.REPORT_SUBMITTED_LAT);

			mMapGraphicsLayer.clear();
			// Index -1 marks the pin of the report just submitted; the callout tap handler then
			// also sends REPORT_DETAILS.IssueId as "#ReportId".
			ReportGraphic reportGraphic = new ReportGraphic(pointOnMap, mMapIcon, Utility.REPORT_DETAILS,
					-1);
			mMapGraphicsLayer.addGraphic(reportGraphic);

			// Zooms to an envelope centred on the new report, with MAP_ZOOM_LEVEL_CLOSE as its
			// width and height.
			mMapView.zoomTo(new Envelope(pointOnMap, zoomLevel, zoomLevel));

			mMapViewContainer.setVisibility(View.VISIBLE);
			// The count is hidden because only the new report's pin is on the layer.
			mMapViewReportCount.setVisibility(View.GONE);
			mMapViewTabButton.setSelected(true);
			mListViewContainer.setVisibility(RelativeLayout.GONE);
			mListViewNoReports.setVisibility(View.GONE);
			mListViewTabButton.setSelected(false);
			
			// Show an overlay message indicating submission success
			Boolean reportSubmittedInBounds = Utility.REPORT_SAVED_INBOUNDS;
			// REPORT_SAVED_INBOUNDS is unboxed here, so it must be non-null when REPORT_SUBMITTED
			// is set.
			int dialogId = reportSubmittedInBounds ? MapScreen.CASE_SUBMITTED_INBOUNDS
				: MapScreen.CASE_SUBMITTED_OUTOFBOUNDS;
			onCreateDialog(dialogId).show();			
			
			// Cleared so the next resume falls to one of the reload branches.
			Utility.REPORT_SUBMITTED = false;
		}
		// If a report either has been deleted or saved in the list, refresh that list
		else if (Utility.REPORT_SAVED)
		{
			// REPORT_SAVED is set by handleActivityResult and by the submission tasks; the reload
			// always opens the list tab.
			getReports(true);
			Utility.REPORT_SAVED = false;
		}
		// Otherwise, set our view state according to what the user had last viewed
		else
		{
			// "Map"
			if (Utility.CURRENT_VIEW_MYREPORTS.equals("Map"))
			{
				getReports(false);
			}
			// "List" or first time in
			else
			{
				getReports(true);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		Utility.logInfo(CLASSNAME, "onDestroy", "");
		
		super.onDestroy();
	}

	/**************************************************************************
	 * EVENT LISTENERS
	 *************************************************************************/

	public void onClick(View v)
	{
		// Refresh button
		if (v == mRefreshButton)
		{
			// Cancelling the running fetch makes its onCancelled dismiss its own loading dialog
			// before the new one opens.
			if (getReportsHttp != null)
			{
				getReportsHttp.cancel(true);
			}
			getReportsHttp = new doGetReportsHttp();

			// Searches around the current map centre: Y goes in as latitude and X as longitude,
			// matching the lat, lng order that doInBackground passes to getReportsByLatLong.
			if (mapType == "MyCity")
			{
				getReportsHttp.execute("SearchByMapLocation",
						Double.valueOf(mMapView.getCenter().getY()).toString(),
						Double.valueOf(mMapView.getCenter().getX()).toString());
			}
			else
			{
				// No arguments, so doInBackground skips the search branch and only fetches the
				// user's own reports.
				getReportsHttp.execute();
			}
		}
		// List tab button
		else if (v == mListViewTabButton)
		{
			// Stored on Utility so onResume can restore the same tab later.
			Utility.CURRENT_VIEW_MYREPORTS = "List";
			getReports(true);
		}
		// Map tab button
		else if (v == mMapViewTabButton)
		{
			Utility.CURRENT_VIEW_MYREPORTS = "Map";
			getReports(false);
		}
		// Options drawer
		else if (v == mOptionsSubmitButton)
		{
			String mAddress = mOptionsSubmitText.getText().toString();

			// close the drawer
			mOptionsDrawer.animateClose();

			if (getReportsHttp != null)
			{
				getReportsHttp.cancel(true);
			}
			getReportsHttp = new doGetReportsHttp();
			// The address text is sent as typed, including an empty string.
			getReportsHttp.execute("SearchByAddress", mAddress);
		}
		else if (v == mOptionsCancelButton)
		{
			mOptionsDrawer.animateClose();
			mOptionsSubmitText.setText("");
		}
		else if (v == mUseCurrentLocationButton)
		{
			mOptionsDrawer.animateClose();
			// The control is only set up in MyCity mode, where this searches near the device.
			getReports(mListViewTabButton.isSelected());
		}
		else if (v == mOptionsDrawerButton)
		{
			mOptionsDrawer.animateToggle();
		}
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// Creating Intent for going to Detail Screen

		Intent mIntent = new Intent(MapActivityGroup.group.get(mapType), ReportDetailScreen.class);

		// MyCity rows map one to one onto REPORTS_MY_CITY; MyReport rows list pending reports
		// first, so their count is subtracted, e.g. with 2 pending, row 3 becomes
		// "#myReportPosition" 1.
		if (mapType == "MyCity")
		{
			mIntent.putExtra("#cityReportPosition", position);
		}
		else
		{
			mIntent.putExtra("#myReportPosition", position - Utility.PENDING_REPORTS.size());
		}
		
		// Get selected report
		mSelectedReport = (IssueEntity) listAdapter.getItem(position);
		
		// An unsubmitted report opens the drawer for its result; handleActivityResult checks the
		// EDIT_REPORT_DRAWER request code to act on the answer.
		if (!mSelectedReport.Submitted)
		{
			// Go to the drawer screen first to display options
			Intent drawerIntent = new Intent(MapActivityGroup.group.get(mapType),DrawerScreen.class);
			drawerIntent.putExtra("DrawerSequence", DrawerScreen.EDIT_REPORT_DRAWER);
			drawerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Started through getParent(), so this screen must be hosted inside a parent activity.
			getParent().startActivityForResult(drawerIntent, DrawerScreen.EDIT_REPORT_DRAWER);			
		}
		else
		{			
			// Start issue details screen
            MapActivityGroup.group.get(mapType).startChildActivity("ReportDetailScreen",
            		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**************************************************************************
	 * HANDLE ACTIVITY RESULT
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 *************************************************************************/

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check for a drawer interaction
		if ((requestCode == DrawerScreen.EDIT_REPORT_DRAWER) && (resultCode == RESULT_OK))
		{
			// Set for every OK result, so the next onResume reloads the list whichever action was
			// picked.
			Utility.REPORT_SAVED = true;

			// A missing "Action" extra reads as 0.
			int action = data.getIntExtra("Action", 0);
			switch (action)
			{
				// Submit all pending reports
				case DrawerScreen.SUBMIT_ALL_REPORTS:
					submitPendingReports();
					break;
				// Edit the selected report
				case DrawerScreen.EDIT_REPORT:

					// Now that we have a selected report, extract the media for
					// it,
					// so that we may display it on the reporting screen
					ArrayList<Uri> mImages = Utility.DATABASE
							.getMediaItemsForIssue(mSelectedReport);
					// The shared media lists are emptied first so the reporting screen sees only
					// this report's media.
					Utility.REPORT_MEDIA_IMAGES.clear();
					Utility.REPORT_MEDIA_VIDEOS.clear();
					Utility.REPORT_MEDIA_AUDIO.clear();
					for (Uri uri : mImages)
					{
						// Media is sorted by a substring of the path, in the order images, video,
						// audio; a URI matching none of them is dropped.
						if (uri.getPath().contains("images"))
						{
							Utility.REPORT_MEDIA_IMAGES.add(uri);
						}
						else if (uri.getPath().contains("video"))
						{
							Utility.REPORT_MEDIA_VIDEOS.add(uri);
						}
						else if (uri.getPath().contains("audio"))
						{
							Utility.REPORT_MEDIA_AUDIO.add(uri);
						}
					}

					// Pass the Issue description, lat, lng and id to the report screen
					Intent mIntent = new Intent(this, ReportingScreen.class);
					mIntent.putExtra("IssueDescription", mSelectedReport.Description);
					mIntent.putExtra("IssueLandmark", mSelectedReport.Landmark);
					mIntent.putExtra("IssueReportType", mSelectedReport.ReportType);
					// Latitude and Longitude are stored as strings and must parse as doubles, or
					// NumberFormatException is thrown here.
					mIntent.putExtra("IssueLat", Double.parseDouble(mSelectedReport.Latitude));
					mIntent.putExtra("IssueLng", Double.parseDouble(mSelectedReport.Longitude));
					mIntent.putExtra("PendingId", mSelectedReport.Id);
					// Started from this activity with request code 0, not through the activity
					// group.
					startActivityForResult(mIntent, 0);
					break;
				// Submit the selected report
				case DrawerScreen.SUBMIT_REPORT:
					submitPendingReport();
					break;
				default:
					break;
			}
		}
		// The parent handler always runs, whether or not the drawer result was handled here.
		super.handleActivityResult(requestCode, resultCode, data);
	}

	/**************************************************************************
	 * PRIVATE METHODS
	 ****************************************************************************/

	private class ReportGraphic extends Graphic
	{
		private static final long serialVersionUID = 1L;

		private IssueEntity issueEntity;

        /**
         * Kept on the graphic so the tap handler can centre the map and anchor the callout on it.
         */
        private Point coordinates;

		/**
		 * Position of the report in the list bindReportsToMap walked, or -1 for the just-submitted
		 * pin that onResume adds.
		 */
		private int index;

		public ReportGraphic(Point point, PictureMarkerSymbol symbol, IssueEntity issueEntity,
				int index)
		{
			super(point, symbol);
			this.issueEntity = issueEntity;
            coordinates = point;
			this.index = index;
		}

		public IssueEntity getIssue()
		{
			return issueEntity;
		}

        public Point getPoint(){
            return coordinates;
        }      

		public int getIndex()
		{
			return index;
		}
	}

	/**
	 * Binds report items to the list that user interacts with. 
	 */
	private void bindReportsToList()
	{
		Utility.logInfo(CLASSNAME, "bindReportsToList", "mapType=" + mapType);
		
		// Starts from empty so that repeated binds do not duplicate rows.
		mIssuesForList.clear();
		
		// MyCity
		if (mapType == "MyCity")
		{
			// A null MyCity list leaves the list empty; MyCity thumbnails come from
			// fetchThumbnailImages, not from this method.
			if (Utility.REPORTS_MY_CITY != null)
			{
				mIssuesForList.addAll(Utility.REPORTS_MY_CITY);
			}
		}
		// MyReports
		else
		{
			// Orders newest first: if object1 was created before object2 it returns 1, so object1
			// sorts after; a date that fails to parse makes the pair compare equal.
			Comparator<IssueEntity> comparator = new Comparator<IssueEntity>() 
			{
		        public int compare(IssueEntity object1, IssueEntity object2) 
		        {
		        	Date date1 = null;
		        	Date date2 = null;
		        	SimpleDateFormat sdf = new SimpleDateFormat(Utility.PARSE_DATE_FORMAT_PATTERN);
		        	
		        	try {
		        		date1 = sdf.parse(object1.DateCreated);
		        		date2 = sdf.parse(object2.DateCreated);
		        	} 
		        	catch (Exception pe) {
		        		Utility.logError(CLASSNAME, "setupListView", pe, "Date parse error");
		        	}

		        	if ((date1 != null) && (date2 != null))
		        	{
			        	if (date1.before(date2)) {
		                   return 1;
		               } 
		               else if (date1.after(date2)) {
		                   return -1;
		               } 
		        	}
		        	
	               return 0;
		        }
		     };
		
			// Sort pending and completed lists so that the most recently created items are at the top
		    Collections.sort(Utility.PENDING_REPORTS, comparator);
		    // Both sorts work in place on the shared lists, so REPORTS_MY_REPORTS keeps this order
		    // for the map pin indexes and for the "#myReportPosition" offset in onItemClick.
		    Collections.sort(Utility.REPORTS_MY_REPORTS, comparator);
			
			// Pending reports go first, which is the layout onItemClick relies on when it
			// subtracts PENDING_REPORTS.size().
			mIssuesForList.addAll(Utility.PENDING_REPORTS);
			mIssuesForList.addAll(Utility.REPORTS_MY_REPORTS);
			
			Utility.logInfo(CLASSNAME, "bindReportsToList", "mapType=" + mapType
					+ "; mIssuesForList.size()=" + mIssuesForList.size());
			
			mPendingInstructions.setVisibility(View.GONE);
			// The pending instructions show only when at least one pending report exists.
			if (Utility.PENDING_REPORTS.size() > 0)
			{
				mPendingInstructions.setVisibility(View.VISIBLE);
			}

			// *** Update app UI elements ***
			mListViewContainer.setVisibility(mIssuesForList.size() > 0 ? View.VISIBLE : View.GONE);		
			// An empty list shows the "no reports" label in place of the list container.
			mListViewNoReports.setVisibility(mIssuesForList.size() > 0 ? View.GONE : View.VISIBLE);

			// Load a thumbnail for every report in the list
			int imageType = MediaStore.Images.Thumbnails.MINI_KIND;
	    	// Thumbnails use MINI_KIND with options sized to 40dp by getThumbnailOptions.
	    	BitmapFactory.Options options = getThumbnailOptions(); 
			
			for (IssueEntity item : mIssuesForList)
			{
				// A null or empty Image gets the no-image icon.
				if (item.Image != null && !item.Image.equals(""))
				{
					Uri imageUri = Uri.parse(item.Image);
					// The last path segment of the URI must be a numeric media id;
					// ContentUris.parseId throws otherwise.
					long id = ContentUris.parseId(imageUri);
					// A URI that matches none of the three media types leaves the item's thumbnail
					// as it was.
					if (imageUri.getPath().contains("images"))
					{
						item.ThumbnailImage = MediaStore.Images.Thumbnails.getThumbnail(
								getContentResolver(), id, imageType, options);
					}
					else if (imageUri.getPath().contains("video"))
					{
						item.ThumbnailImage = MediaStore.Video.Thumbnails.getThumbnail(
								getContentResolver(), id, imageType, options);
					}
					else if (imageUri.getPath().contains("audio"))
					{
						item.ThumbnailImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.ico_audioreport)).getBitmap();
					}
				}
				else
				{
					item.ThumbnailImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.ico_noimage)).getBitmap();
				}
			}
		}

		// Bind our adapter to this list
		listAdapter.setList(MapActivityGroup.group.get(mapType), mIssuesForList);
        // setList receives this mode's group activity as its context along with the freshly
        // rebuilt list.
        listAdapter.notifyDataSetChanged();
		mIssueList.setAdapter(listAdapter);
	}
	
	/**
	 * Adds one pin per report in the mode's list, each carrying its position in that list, then
	 * fits the map to the pins and shows the count; pending reports are not mapped.
	 */
	private void bindReportsToMap()
	{
		Utility.logInfo(CLASSNAME, "bindReportsToMap", "");
		
		mMapGraphicsLayer.clear();
		
		// Create a point on the map for every Issue
		int index = 0;
		Point lastPoint = null;
	
		ArrayList<Double> yCoords = new ArrayList<Double>();
		ArrayList<Double> xCoords = new ArrayList<Double>();
		
		// The chosen list must be non-null, since the loop below iterates it.
		ArrayList<IssueEntity> reports = (mapType == "MyCity") ? Utility.REPORTS_MY_CITY : Utility.REPORTS_MY_REPORTS;
				
		for (IssueEntity item : reports)
		{
			// Longitude is the point's X and Latitude its Y; a value that does not parse throws.
			Point pointOnMap = new Point(Double.parseDouble(item.Longitude),
					Double.parseDouble(item.Latitude));
			
			yCoords.add(pointOnMap.getY());
			xCoords.add(pointOnMap.getX());
			
			ReportGraphic reportGraphic = new ReportGraphic(pointOnMap, mMapIcon, item, index);
			mMapGraphicsLayer.addGraphic(reportGraphic);
			lastPoint = pointOnMap;
			index++;
		}

		// While a just-submitted report is flagged, the current extent is kept and no zoom
		// happens.
		if (Utility.REPORT_SUBMITTED == false)
		{
			// If there's more than one report in the list, adjust the extents accordingly
			double zoomLevel = Utility.MAP_ZOOM_LEVEL_MAX_MAPVIEW;
			
			int counter = xCoords.size(); 
			
			// Handle zoom for single report
			if (counter == 1)
			{
				mMapView.zoomTo(new Envelope(lastPoint, zoomLevel, zoomLevel));
			}
			else if (counter > 1)
			{
				// getEnvelope returns null when the pins are close together, and then the same
				// single-pin envelope around the last report is used.
				Envelope extents = getEnvelope(xCoords, yCoords, lastPoint);
				if (extents == null)
				{
					extents = new Envelope(lastPoint, zoomLevel, zoomLevel);
				}
				mMapView.zoomTo(extents);
			}
		}
			
		// Report count
		String reportCount = getString(R.string.label_overlay_report_count) + " "
				+ reports.size();
		mReportCount.setText(reportCount);
		mReportCount.setVisibility(View.VISIBLE);

		Utility.logVerbose(CLASSNAME, "bindReportsToMap", "reportCount=" + reportCount);
	}
	
	/**
	 * Decides the extent for two or more pins from the spread of their X and Y values, returning
	 * null when both spreads are below MAP_ZOOM_LEVEL_MAX_MAPVIEW.
	 */
	private Envelope getEnvelope(ArrayList<Double> xCoords, ArrayList<Double> yCoords, Point lastPoint)
	{
		Envelope extents = new Envelope();
		double zoomLevel = Utility.MAP_ZOOM_LEVEL_MAX_MAPVIEW;
		
		Double levelX = Collections.max(xCoords) - Collections.min(xCoords); 
		Double levelY = Collections.max(yCoords) - Collections.min(yCoords);
		// Unboxed in the condition below, so the Utility flag must be non-null.
		Boolean ignoreZoomLevel = Utility.MAP_ZOOM_LEVEL_MAX_MAPVIEW_IGNORE; 
		Utility.logInfo(CLASSNAME, "getEnvelope", "zoomLevel=" + zoomLevel + "; delatX=" + levelX + "; deltaY=" + levelY);
		Utility.logInfo(CLASSNAME, "getEnvelope", "MAP_ZOOM_LEVEL_MAX_MAPVIEW_IGNORE=" + ignoreZoomLevel);
		
		// For example, if the zoom level were 2, spreads of 1.5 in X and 0.4 in Y return null and
		// the caller centres on the last pin.
		if ((levelX < zoomLevel) && (levelY < zoomLevel))
		{
			extents = null;
		}
		else
		{
			// Zoom in to a preset level around the last report submitted
			double maxX = lastPoint.getX() + zoomLevel;
			double maxY = lastPoint.getY() + zoomLevel;
			double minX = lastPoint.getX() - zoomLevel;
			double minY = lastPoint.getY() - zoomLevel;	
			
			// With the ignore flag set and a spread strictly above the zoom level, the box covers
			// every pin plus the buffer: Xs 10 and 14, Ys 3 and 4, a zoom level of 2 and a buffer
			// of 1 give X 9 to 15 and Y 2 to 5.
			if (ignoreZoomLevel && ((levelX > zoomLevel) || (levelY > zoomLevel)))
			{
				double buffer = Utility.MAP_ZOOM_LEVEL_MAX_MAPVIEW_BUFFER;
				maxX = Collections.max(xCoords) + buffer;
				maxY = Collections.max(yCoords) + buffer;
				
				minX = Collections.min(xCoords) - buffer;
				minY = Collections.min(yCoords) - buffer;
				
				Utility.logInfo(CLASSNAME, "getEnvelope", "buffer=" + buffer + "; maxX=" + maxX
						+ "; maxY=" + maxY + "; minX=" + minX + "; minY=" + minY);
			}
			
			// The bounds are set on the Envelope created at the top, which is returned in this
			// branch.
			extents.setXMax(maxX);
			extents.setXMin(minX);
			extents.setYMax(maxY);
			extents.setYMin(minY);
		}
		
		return extents;		
	}

	/**
	 * Change tab views and fetch reports from either the server or the local phone database.
	 * 
	 * @param showListView
	 */
	private void getReports(Boolean showListView)
	{
		Utility.logInfo(CLASSNAME, "getReports", "mapType=" + mapType + "; showListView="
				+ showListView);
		
		// In MyCity mode the fetch runs in the background and its onPostExecute switches the view
		// again once the reports are in; both modes switch it here.
		if (mapType == "MyCity")
		{
			// Fetch MyCity reports from the server
			if (getReportsHttp != null)
			{
				// A new fetch replaces any running one, whose onCancelled dismisses its loading
				// dialog.
				getReportsHttp.cancel(true);
			}
			getReportsHttp = new doGetReportsHttp();
			// Searches around Utility's current location; doInBackground then replaces
			// REPORTS_MY_CITY with the results.
			getReportsHttp.execute("SearchByCurrentLocation");
		}
		else
		{
			// Query the device for MyReports 
			Utility.REPORTS_MY_REPORTS = Utility.DATABASE.getAllMyReports();
			
			// Query the device for pending reports
			Utility.PENDING_REPORTS = Utility.DATABASE.getAllPendingReports();
			
			// Refresh UI elements
			bindReportsToList();
			// The map is rebound even when the list tab is shown, so its pins are ready when the
			// user switches tabs.
			bindReportsToMap();

			// In MyReport mode the flags are cleared here; in MyCity mode the fetch's
			// onPostExecute clears them.
			resetViewFlags();
		}
		showView(showListView);
	}

	/**
	 * Shows the list or the map, with the "no reports" label when the list would be empty.
	 */
	private void showView(Boolean showListView)
	{
			// Determine which to center
			if (showListView)
			{
				// List
				boolean empty;
				if (mapType == "MyCity"){
					empty = Utility.REPORTS_MY_CITY.isEmpty();
				}
				else{
					// MyReport mode counts as empty only when both the submitted and the pending
					// lists are empty.
					if (Utility.REPORTS_MY_REPORTS.isEmpty() && Utility.PENDING_REPORTS.isEmpty()){
						empty = true;
					}
					else{
						empty = false;
					}
				}
				mListViewContainer.setVisibility(empty ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
				mListViewNoReports.setVisibility(empty ? View.VISIBLE : View.GONE);
				mListViewTabButton.setSelected(true);
				mMapViewContainer.setVisibility(RelativeLayout.GONE);
				mMapViewTabButton.setSelected(false);
			}
			else
			{
				// Map
				mMapViewContainer.setVisibility(View.VISIBLE);
				// The report count is shown only with the map.
				mMapViewReportCount.setVisibility(View.VISIBLE);
				mMapViewTabButton.setSelected(true);
				mListViewContainer.setVisibility(RelativeLayout.GONE);
				mListViewNoReports.setVisibility(View.GONE);
				mListViewTabButton.setSelected(false);
			}			
	}
	
	/**
	 * Builds the pin symbol, adds the tiled base layer and then the graphics layer above it, sets
	 * up the callout, registers tap handling once the map reports it is initialised, and zooms to
	 * the last known or default location; it does not touch the list.
	 */
	private void initMapAndList(double zoomLevel) {
		Utility.logInfo(CLASSNAME, "initMapView", "zoomLevel=" + zoomLevel);

		mMapIcon = new PictureMarkerSymbol(getResources().getDrawable(
				R.drawable.bubble));
		mMapIcon.setOffsetY(-17f);
		ArcGISTiledMapServiceLayer mMapLayer;
		mMapLayer = new ArcGISTiledMapServiceLayer(this, getString(R.string.url_map_tiles));		
		// The graphics layer is added after the base layer so the pins draw on top of the tiles.
		mMapView.addLayer(mMapLayer);
		mMapGraphicsLayer = new GraphicsLayer(this);
		mMapView.addLayer(mMapGraphicsLayer);
					
		// Callout
		final Callout callout = mMapView.getCallout();
		callout.setOffset(0, -34);
		callout.setStyle(R.xml.map_callout_style);
		callout.setMaxHeight(500);
		callout.setMaxWidth(500);
		mMapView.setOnStatusChangedListener(new OnStatusChangedListener(){
			private static final long serialVersionUID = 1L;
			public void onStatusChanged(View source, STATUS status) {				
				Utility.logInfo(CLASSNAME, "initMapView.onStatusChanged", "status=" + status);
				// The tap listener is registered only once the map reports INITIALIZED, so taps
				// before then do nothing.
				if(status==STATUS.INITIALIZED){
					mMapView.setOnSingleTapListener(new OnSingleTapListener(){ 
						private static final long serialVersionUID = 1L;
						public void onSingleTap(float x, float y) {
							final Callout callout = mMapView.getCallout();
							
							// The first graphic the layer returns near the tap is used; a tap with
							// none found hides the callout.
							Graphic[] graphics = mMapGraphicsLayer.getGraphics(x, y, 40);
							if (graphics != null && graphics.length > 0) {
								try {
									// Every graphic this class adds is a ReportGraphic; any other
									// kind would throw here and be caught and logged below.
									final ReportGraphic reportGraphic = (ReportGraphic) graphics[0];
									if (reportGraphic != null) {
										mMapView.centerAt(reportGraphic.getPoint());
										
										// Create a callout
										RelativeLayout calloutContent = (RelativeLayout) getLayoutInflater().inflate(R.layout.map_callout_view, null);											
										ImageView calloutImage = (ImageView) calloutContent.findViewById(R.id.callout_image);
										float scale;
										if (reportGraphic.getIssue().Image != null && !reportGraphic.getIssue().Image.equals(""))
										{
											Uri imageUri = Uri.parse(reportGraphic.getIssue().Image);
											BitmapFactory.Options options = new BitmapFactory.Options();
										    long id = ContentUris.parseId(imageUri);
										    
											// Same 40dp size as getThumbnailOptions: a density of
											// 2.0 gives 40 * 2.0 + 0.5 = 80.5, truncated to 80
											// pixels.
											scale = MapScreen.this.getResources().getDisplayMetrics().density;
									    	int dp = 40;
									    	int pixels = (int)(dp * scale + 0.5f);
									    	options.outHeight = pixels;									    	
									    	options.outWidth = pixels; 
									    	int imageType = MediaStore.Images.Thumbnails.MINI_KIND;
										    
									    	if (imageUri.getPath().contains("images"))
									    	{
									    		calloutImage.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, imageType, options));
									    	}
									    	else
									    	if (imageUri.getPath().contains("video"))
								    		{
									    		calloutImage.setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, imageType, options));
								    		}
								    		else
								    		if (imageUri.getPath().contains("audio"))									    		
								    		{
								    			calloutImage.setImageBitmap(((BitmapDrawable)MapScreen.this.getResources().getDrawable(R.drawable.ico_audioreport)).getBitmap());
								    		}
										}
										else
										{
											calloutImage.setImageDrawable(MapScreen.this.getResources().getDrawable(R.drawable.ico_noimage));
										}
										TextView calloutText = (TextView) calloutContent.findViewById(R.id.callout_title);
										calloutText.setText(reportGraphic.getIssue().ReportType);
										calloutContent.setOnClickListener(new View.OnClickListener(){
											public void onClick(View v) {
												// MyCity sends the index as "#cityReportPosition";
												// MyReport sends it as "#myReportPosition", and for
												// the new report's pin (-1) also adds "#ReportId".
												int index = reportGraphic.getIndex();
										        Intent intent = new Intent(MapActivityGroup.group.get(mapType),ReportDetailScreen.class);
										        
										        if (mapType == "MyCity")
										        {
										        	intent.putExtra("#cityReportPosition", reportGraphic.getIndex());
										        }
										        else
										        {
										        	// Handle new reports
										        	if (index == -1)
										        	{
										        		intent.putExtra("#ReportId", Utility.REPORT_DETAILS.IssueId);
										        	}
										        		
										        	intent.putExtra("#myReportPosition", reportGraphic.getIndex());
										        }
										        
										        MapActivityGroup.group.get(mapType).startChildActivity("ReportDetailScreen",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));					        										
											}
										});
										
										callout.show(reportGraphic.getPoint(),calloutContent);
									}
								} 
								catch (Exception e) {
									Utility.logError(CLASSNAME, "onSingleTap", e, "");
								}
							}
							else {
								callout.hide();
							}
						}
					});
				}
			}			
		});
					
		// Get last location from our global cache or the hard coded default 
		float lat = (float) Utility.CURRENT_LOCATION_LAT;
		// A latitude of exactly 0.0 counts as no known location and falls back to the default from
		// resources.
		if (lat == 0.0)
		{
			lat = Float.parseFloat(getResources().getString(R.string.office_location_lat));
		}		
		
		float lng = (float) Utility.CURRENT_LOCATION_LNG;				
		if ((lat == 0.0) || (lng == 0.0))
		{
			lng = Float.parseFloat(getResources().getString(R.string.office_location_lng));
		}		
		
		// The float coordinates centre the initial far-out zoom.
		mMapView.zoomTo(new Envelope(new Point(lng, lat),Utility.MAP_ZOOM_LEVEL_FAROUT, Utility.MAP_ZOOM_LEVEL_FAROUT));						
	}
	
    /**
     * Sizes thumbnails to 40dp in pixels, rounded to nearest: a density of 1.5 gives 40 * 1.5 +
     * 0.5 = 60.5, truncated to 60.
     */
    private BitmapFactory.Options getThumbnailOptions ()
    {    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	float scale = getResources().getDisplayMetrics().density;
    	int dp = 40;
    	int pixels = (int)(dp * scale + 0.5f);
    	options.outHeight = pixels;									    	
    	options.outWidth = pixels;
    	
    	return options;
    }
    
    private void recycleBitmaps()
	{
		int countIssues = 0;
		if (mIssuesForList != null)
		{
			for (IssueEntity item : mIssuesForList)
			{
				try
				{
					if (item.ThumbnailImage != null)
					{
						item.ThumbnailImage.recycle();
						item.ThumbnailImage = null;
						countIssues++;
					}
				} catch (Exception e)
				{
					Utility.logError(CLASSNAME, "recycleBitmaps", e, "");
				}
			}
		}

		int countCompleted = 0;
		if (Utility.REPORTS_MY_REPORTS != null)
		{
			for (IssueEntity item : Utility.REPORTS_MY_REPORTS)
			{
				try
				{
					if (item.ThumbnailImage != null)
					{
						item.ThumbnailImage.recycle();
						item.ThumbnailImage = null;
						countCompleted++;
					}
				} catch (Exception e)
				{
					Utility.logError(CLASSNAME, "recycleBitmaps", e, "");
				}
			}
		}

		int countPending = 0;
		if (Utility.PENDING_REPORTS != null)
		{
			for (IssueEntity item : Utility.PENDING_REPORTS)
			{
				try
				{
					if (item.ThumbnailImage != null)
					{
						item.ThumbnailImage.recycle();
						item.ThumbnailImage = null;
						countPending++;
					}
				} catch (Exception e)
				{
					Utility.logError(CLASSNAME, "recycleBitmaps", e, "");
				}
			}
		}

		Utility.logInfo(CLASSNAME, "recycleBitmaps", "countCompleted=" + countCompleted
				+ "; countPending=" + countPending + "; countIssues=" + countIssues);
	}

	// *** REPORT CREATION METHODS ***	
	private void resetViewFlags()
	{
		Utility.logInfo(CLASSNAME, "resetViewFlags", "REPORT_SUBMITTED=" + Utility.REPORT_SUBMITTED 
				+ "; REPORT_SAVED=" + Utility.REPORT_SAVED);
		
		// Both flags are cleared together after a rebind, so the next onResume restores the user's
		// last tab.
		Utility.REPORT_SUBMITTED = false;
		Utility.REPORT_SAVED = false;
	}
	
	/**************************************************************************
	 * REPORT SUBMISSION METHODS *
	 *************************************************************************/

	private void submitPendingReport()
	{
		Utility.logInfo(CLASSNAME, "submitPendingReport", "");
		
		// Checked on the UI thread first so an incomplete report shows CASE_INCOMPLETE without
		// starting a task; doSubmitReport checks again in the background.
		boolean complete = Utility.reportComplete(this, mSelectedReport);
		
		if (!complete)
		{
			onCreateDialog(CASE_INCOMPLETE).show();
		}			
		else
		{
			new doSubmitReport().execute(mSelectedReport);
		}
	}
	
	/**
	 * Method for submitting reports
	 */
	private void submitPendingReports()
	{
		Utility.logInfo(CLASSNAME, "submitPendingReports", "");
		
		// The task loads the pending reports from the database itself and takes no arguments.
		new doSubmitPendingReports().execute();
	}
	
	/******************************************************************************
	 * BACKGROUND TASKS
	 *****************************************************************************/

	private class doGetReportsHttp extends AsyncTask<String, String, Object>
	{

		/**
		 * Shadows the outer CLASSNAME so log lines name the task.
		 */
		private static final String CLASSNAME = "MapScreen.doGetReportsHttp";

		// Each fetch keeps its own loading dialog, so a newer fetch does not take over the
		// dialog of the one it cancels.
		private Dialog dialog;

		@Override
		protected void onPreExecute()
		{
			Utility.logInfo(CLASSNAME, "onPreExecute", "");
			
			// Clears pins and the callout and shows a loading dialog before the background work
			// starts; the count stays hidden until a rebind.
			mMapGraphicsLayer.clear();
			mMapView.getCallout().hide();
			dialog = new Dialog(MapActivityGroup.group.get(mapType), R.style.Dialog);
			dialog.setContentView(R.layout.customdialog);
			dialog.show();
			mReportCount.setVisibility(View.GONE);
		}

		@Override
		protected Object doInBackground(String... params) 
		{
			Utility.logInfo(CLASSNAME, "doInBackground", "");
			
			while (Utility.CURRENT_LOCATION_LAT == 0.0){};
			// Shown as a toast by onProgressUpdate, and only if the message resource is non-empty.
			publishProgress("GettingReports");
			
			Double lat = Utility.CURRENT_LOCATION_LAT;
			Double lng = Utility.CURRENT_LOCATION_LNG;
			// Starts empty, so when no search argument matches, MyCity parses the empty string.
			String resultJSON = new String();

			if (params.length > 0)
			{
				// Matches by reference; every caller in this class passes one of these same
				// literals.
				if (params[0] == "SearchByCurrentLocation")
				{
					// Fetch reports by user's latitude and longitude
					resultJSON = HTTPCalls.getReportsByLatLong(lat.toString(), lng.toString());			
				}
				else if (params[0] == "SearchByAddress")
				{
					resultJSON = HTTPCalls.getReportsByAddress(params[1]);
				}
				else if (params[0] == "SearchByMapLocation") 
				{
					// Fetch reports by a given coordinate (map view)
					resultJSON = HTTPCalls.getReportsByLatLong(params[1], params[2]);						
				}
			}
			// MyCity results replace REPORTS_MY_CITY from this background thread before the UI
			// rebinds.
			if (mapType == "MyCity")
			{
				// Parse any results we have in the response (if any) and place them into Utility.REPORTS_MY_CITY
				Utility.REPORTS_MY_CITY = JSONParser.parseReports(resultJSON);
			}
			else if (mapType == "MyReport")
			{
				// USES_AUTHOR_ID chooses whether the user's reports are looked up by author id or
				// by device id.
				if (Utility.USES_AUTHOR_ID) 
				{
					resultJSON = HTTPCalls.GetReportsByAuthorId(getParent());
				} 
				else 
				{
					resultJSON = HTTPCalls.GetReportsByDeviceId(getParent());
				}
				
				ArrayList<IssueEntity> myReports = JSONParser.parseReports(resultJSON);
				// The server results are merged into the database and then read back, so
				// REPORTS_MY_REPORTS reflects the stored copy.
				Utility.DATABASE.updateMyReports(myReports);
				Utility.REPORTS_MY_REPORTS = Utility.DATABASE.getAllMyReports();		
			}
			
			// The list is bound and the loading dialog dismissed before thumbnails load; each
			// thumbnail then sends "UpdateImages" to refresh the rows.
			publishProgress("UpdateMapPoints");
						
			// Get our thumbnails
			fetchThumbnailImages();			
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			Utility.logInfo(CLASSNAME, "onProgressUpdate", "");
			
			// Runs on the UI thread, so the bind and dialog changes here are allowed.
			if (values[0] == "UpdateMapPoints")
			{
				bindReportsToList();
				dialog.dismiss();
			}
			else
			if (values[0] == "UpdateImages")
			{
				listAdapter.notifyDataSetChanged();
			}
			else
			if (values[0] == "GettingReports")
			{
		        String msg = getString(R.string.toast_getreports);				
		
		        if (msg.length() > 0)
		        {
		        	Toast.makeText(MapActivityGroup.group.get(mapType), msg, Toast.LENGTH_SHORT).show();
		        }			
			}
			super.onProgressUpdate(values);
		}

		/**
		 * Fetch thumbnail images for the current reports
		 */
		private void fetchThumbnailImages()
		{
			Utility.logInfo(CLASSNAME, "fetchThumbnailImages", "");
			
			if (mapType == "MyCity")
			{	
				for (IssueEntity item : Utility.REPORTS_MY_CITY)
				{
					if (item.ImageUrlXs != null && item.ImageUrlXs != "")
					{
						// Downloads each MyCity thumbnail in turn, refreshing the list after each
						// one.
						item.ThumbnailImage = network.getHTTPImage(item.ImageUrlXs, 0, 0);					
	
						publishProgress("UpdateImages");
					}
				}
			}
			else
			{
				
				// A copy: bindReportsToList sorts the shared list on the UI thread meanwhile.
				for (IssueEntity item : new ArrayList<IssueEntity>(Utility.REPORTS_MY_REPORTS))
				{
					Utility.logDebug(CLASSNAME, "fetchImages", "image uri for report " + item.IssueId  + ": " + item.Image);
					
					if (item.Image != null && !item.Image.equals(""))
					{
						Uri imageUri = Uri.parse(item.Image);
						long id = ContentUris.parseId(imageUri);
						BitmapFactory.Options options=new BitmapFactory.Options();
						// Same 40dp pixel size as getThumbnailOptions, computed in doubles here.
						double scale = MapScreen.this.getResources().getDisplayMetrics().density;
				    	double dp = 40;
				    	int pixels = (int)(dp * scale + 0.5f);
						options.outHeight = pixels;
						options.outWidth = pixels;

						int imageType = MediaStore.Images.Thumbnails.MICRO_KIND;
						if (imageUri.getPath().contains("images"))
						{
							item.ThumbnailImage = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, imageType, options);
						}
						else if (imageUri.getPath().contains("video"))
						{
							item.ThumbnailImage = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, imageType, options);
						}
						else if (imageUri.getPath().contains("audio"))
						{
							item.ThumbnailImage = BitmapFactory.decodeResource(getResources(),
									R.drawable.ico_audioreport);
						}
						publishProgress("UpdateImages");
					}
					else
					{
						// Reports without media get the no-image icon and still trigger a refresh.
						item.ThumbnailImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.ico_noimage)).getBitmap();
						publishProgress("UpdateImages");
					}
				}
			}
		}

		/**
		 * Method for showing reports once their asynctask has completed
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Utility.logInfo(CLASSNAME, "onPostExecute", "");
			
			// The final bind covers both tabs, clears the flags, and keeps whichever tab is
			// currently selected.
			bindReportsToList();
			bindReportsToMap();
			resetViewFlags();	
			showView(mListViewTabButton.isSelected());
		}

		/**
		 * A cancelled fetch skips onPostExecute and may never publish "UpdateMapPoints", so its
		 * loading dialog is dismissed here.
		 */
		@Override
		protected void onCancelled()
		{
			dialog.dismiss();
		}
	}

	/**
	 * Submits every pending report in one pass on a background thread, driving a horizontal
	 * progress bar and toasts, and shows one summary dialog, or the network error dialog if any
	 * create call fails.
	 */
	public class doSubmitPendingReports extends
			AsyncTask<Object, Object, Object>
	{
		private static final String CLASSNAME = "MapScreen.doSubmitPendingReports";

		private ProgressBar progressBar;

		@Override
		protected void onPreExecute()
		{
			Utility.logInfo(CLASSNAME, "onPreExecute", "");
			
			mSubmitReportDialog = new Dialog(MapActivityGroup.group.get(mapType));
			mSubmitReportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSubmitReportDialog.setContentView(R.layout.progressbar);
			progressBar = (ProgressBar) mSubmitReportDialog
					.findViewById(R.id.progress_horizontal);
			mSubmitReportDialog.show();
			// Starts the bar at 10; the background loop then moves it from 30 toward 100.
			publishProgress("UpdateList", 10, "");
		}

		/**
		 * Method for doing initial processing for submitting pending reports
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			Utility.logInfo(CLASSNAME, "doInBackground", "");
			
			int reportsInvalid = 0;
			int counter = 1;
			// Read fresh from the database, not from PENDING_REPORTS.
			ArrayList<IssueEntity> issues = Utility.DATABASE.getAllPendingReports();
			for (IssueEntity ie : issues)
			{
				// Computed inside the loop, so an empty pending list never divides by zero; with 3
				// reports each step is 70 / 3 = 23, giving 53, 76 and 99, then 100 at the end.
				int percentComplete = 70 / issues.size();
				String msg = getString(R.string.toast_creating_report) + " (" + counter + "/"
						+ issues.size() + ")";
				publishProgress("UpdateList", 30 + (percentComplete * counter), msg);

				boolean complete = Utility.reportComplete(appInstance.get(), ie);

				// An incomplete report is counted and skipped, and stays pending.
				if (!complete)
				{
					reportsInvalid++;
					continue;
				}

				String responseStr = HTTPCalls.createThreeOneOne(MapActivityGroup.group.get(mapType), ie);
				String issueId = JSONParser.parseThreeOneOne(responseStr,MapActivityGroup.group.get(mapType));
				// A null id cancels the task and stops the loop; reports already sent in this pass
				// stay moved, and onCancelled replaces onPostExecute.
				if (issueId == null)
				{
					this.cancel(false);
					return null;
				}
				 
				ArrayList<Uri> mImages = Utility.DATABASE.getMediaItemsForIssue(ie);
				ArrayList<Uri> mImagesNew = new ArrayList<Uri>();
				ArrayList<Uri> mVideos = new ArrayList<Uri>();
				ArrayList<Uri> mAudio = new ArrayList<Uri>();
				
				for (Uri uri : mImages)
				{
					if (uri.getPath().contains("images"))
					{
						mImagesNew.add(uri);
					}
					else
					if (uri.getPath().contains("video"))
					{
						mVideos.add(uri);
					}
					else
					if (uri.getPath().contains("audio"))
					{
						mAudio.add(uri);
					}
				}			

				ContentResolver cr = getContentResolver();
				HTTPCalls.addImages(mImagesNew, cr, issueId);
				HTTPCalls.addVideos(mVideos, cr, issueId);
				HTTPCalls.addAudio(mAudio, cr, issueId);

				// The pending row and its media records are removed only after the upload calls
				// return, and the report is then stored as submitted under the server's id.
				Utility.DATABASE.deletePendingReport(ie);
				Utility.DATABASE.deleteMediaItemsForIssue(ie);
				
				// The stored report's Image becomes its first image, else its first video;
				// audio-only reports keep their earlier value.
				if (!mImagesNew.isEmpty()) 
				{
					ie.Image = mImagesNew.get(0).toString();
				}
				else if (!mVideos.isEmpty())
				{
					ie.Image = mVideos.get(0).toString();
				}
				// The parsed id must be numeric, or parseInt throws.
				ie.IssueId = Integer.parseInt(issueId);
				Utility.DATABASE.createReport(ie);

				counter++;
			}

			// Last call to update list
			publishProgress("UpdateList", 100, "");

			// Holds invalid count, counter and total; onPostExecute reads only the first, e.g. 3
			// valid reports give {0, 4, 3}.
			int[] outcome = new int[] { reportsInvalid, counter, issues.size() };
			Utility.logInfo(CLASSNAME, "doSubmitPendingReports", 
					"reportsInvalid=" + reportsInvalid + "; counter=" + counter + "; issues.size()=" + issues.size());
			
			return outcome;
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			Utility.logVerbose(CLASSNAME, "onProgressUpdate", "");
			
			// The progress value may arrive boxed, so it is read through toString.
			int progress = Integer.parseInt(values[1].toString());
			String toast = (String) values[2];

			progressBar.setProgress(progress);

			if (!toast.equals(""))
			{
				Toast.makeText(MapActivityGroup.group.get(mapType), toast, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			Utility.logInfo(CLASSNAME, "onPostExecute", "");
			
			try
			{
				// Set before getReports(true), which clears it again through resetViewFlags once
				// the lists are rebound.
				Utility.REPORT_SAVED = true;
				Utility.logInfo(CLASSNAME, "onPostExecute", "REPORT_SAVED=" + Utility.REPORT_SAVED);

				// Fetches other reports from database and/or the server
				getReports(true);
				
				// Display any results of the user's submission
				int[] outcome = (int[]) result;
				int reportsInvalid = outcome[0];

				// Any skipped incomplete report shows CASES_INCOMPLETE, even if others were sent.
				onCreateDialog(reportsInvalid > 0 ? CASES_INCOMPLETE : CASES_SUBMITTED).show();
			} 
			catch (Exception e)
			{
				Utility.logError(CLASSNAME, "onPostExecute", e, "");
			} 
			finally
			{
				// The shared progress dialog is dismissed and cleared even if the reload throws.
				if (mSubmitReportDialog != null)
				{
					mSubmitReportDialog.dismiss();
					mSubmitReportDialog = null;
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Utility.logInfo(CLASSNAME, "onCancelled", "onCancelled");
			
			// On cancel the progress dialog is dismissed here and the network error dialog offers
			// a retry.
			mSubmitReportDialog.dismiss();
			onCreateDialog(SUBMIT_NETWORK_ERROR).show();
		}
	}

	/**
	 * Submits one pending report on a background thread, stepping the progress bar through 10, 30,
	 * 40, 60, 80 and 100, and on success rebinds the list without a success dialog.
	 */
	public class doSubmitReport extends AsyncTask<Object, Object, Object>
	{
		private static final String CLASSNAME = "MapScreen.doSubmitReport";

		private ProgressBar progressBar;

		/**
		 * Tells onCancelled whether the cancel came from an incomplete report or from a failed
		 * create call.
		 */
		private boolean incomplete = false;

		@Override
		protected void onPreExecute()
		{
			Utility.logInfo(CLASSNAME, "onPreExecute", "incomplete=" + incomplete);
			
			mSubmitReportDialog = new Dialog(MapActivityGroup.group.get(mapType));
			mSubmitReportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSubmitReportDialog.setContentView(R.layout.progressbar);
			progressBar = (ProgressBar) mSubmitReportDialog
					.findViewById(R.id.progress_horizontal);
			mSubmitReportDialog.show();
			publishProgress("UpdateList", 10, "");
		}

		/**
		 * Method for doing initial processing for submitting a report
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			Utility.logInfo(CLASSNAME, "doInBackground", "");
			
			IssueEntity ie = (IssueEntity) params[0];

			boolean complete = Utility.reportComplete(appInstance.get(), ie);

			if (!complete)
			{
				// onCancelled runs on the UI thread only after doInBackground returns, so the flag
				// set on the next line is already visible there.
				this.cancel(false);
				incomplete = true;
				return null;
			}
			
			publishProgress("UpdateList", 30, getString(R.string.toast_creating_report));

			// The group activity is the context for both the create call and the parse of its
			// response.
			String responseStr = HTTPCalls.createThreeOneOne(MapActivityGroup.group.get(mapType), ie);

			String issueId = JSONParser.parseThreeOneOne(responseStr,MapActivityGroup.group.get(mapType));
			if (issueId == null)
			{
				this.cancel(false);
				return null;
			}
			
			// Media is split into images, video and audio by path substring before the uploads.
			ArrayList<Uri> mImages = Utility.DATABASE.getMediaItemsForIssue(ie);
			ArrayList<Uri> mImagesNew = new ArrayList<Uri>();
			ArrayList<Uri> mVideos = new ArrayList<Uri>();
			ArrayList<Uri> mAudio = new ArrayList<Uri>();

			for (Uri uri : mImages)
			{
				if (uri.getPath().contains("images"))
				{
					mImagesNew.add(uri);
				}
				else if (uri.getPath().contains("video"))
				{
					mVideos.add(uri);
				}
				else if (uri.getPath().contains("audio"))
				{
					mAudio.add(uri);
				}
			}			
			
			publishProgress("UpdateList", 40, getString(R.string.toast_creating_media));

			ContentResolver cr = MapScreen.this.getContentResolver();
			HTTPCalls.addImages(mImagesNew, cr, issueId);
			publishProgress("UpdateList", 60, "");
			
			HTTPCalls.addVideos(mVideos, cr, issueId);
			publishProgress("UpdateList", 80, "");
		
			HTTPCalls.addAudio(mAudio, cr, issueId);

			// The pending row and its media are removed only after all three upload calls return.
			Utility.DATABASE.deletePendingReport(ie);
			Utility.DATABASE.deleteMediaItemsForIssue(ie);

			if (!mImagesNew.isEmpty()) 
			{
				ie.Image = mImagesNew.get(0).toString();
			}
			else if (!mVideos.isEmpty())
			{
				ie.Image = mVideos.get(0).toString();
			}
			// The report is stored as submitted under the numeric id the server returned.
			ie.IssueId = Integer.parseInt(issueId);
			Utility.DATABASE.createReport(ie);

			publishProgress("UpdateList", 100, "");
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			Utility.logVerbose(CLASSNAME, "onProgressUpdate", "");

			int progress = Integer.parseInt(values[1].toString());
			String toast = (String) values[2];

			progressBar.setProgress(progress);

			if (!toast.equals(""))
			{
				Toast.makeText(MapActivityGroup.group.get(mapType), toast, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			Utility.logInfo(CLASSNAME, "onPostExecute", "");

			try
			{
				// REPORT_SAVED is cleared again once getReports rebinds the lists.
				Utility.REPORT_SAVED = true;
				Utility.logInfo(CLASSNAME, "onPostExecute", "REPORT_SAVED=" + Utility.REPORT_SAVED);
				
				// Fetches other reports from database and/or the server
				getReports(true);
			}
			catch (Exception e)
			{
				Utility.logError(CLASSNAME, "onPostExecute", e, "");
			}
			finally
			{
				if (mSubmitReportDialog != null)
				{
					mSubmitReportDialog.dismiss();
					mSubmitReportDialog = null;
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Utility.logInfo(CLASSNAME, "onCancelled", "incomplete=" + incomplete);
			
			mSubmitReportDialog.dismiss();

			// An incomplete report shows CASE_INCOMPLETE; a null id from the server shows the
			// network error dialog with a retry.
			int dialogId = incomplete ? MapScreen.CASE_INCOMPLETE
					: MapScreen.SUBMIT_NETWORK_ERROR;
			onCreateDialog(dialogId).show();
		}
	}
}
