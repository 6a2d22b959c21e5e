/*
 * Shows the details of one issue report and lets the user open its media or vote for it. onCreate
 * reads the intent extras to choose between the city report list and the user's own report list,
 * derives reportID and starts a background task that fetches the report from the server. Each task
 * writes its result into the shared Utility.REPORT_DETAILS, and setupReportDetails copies that
 * entity into the views on the UI thread. Tapping the issue image either hands a video or audio
 * URI to an external viewer or loads a full image and opens FullIssueImage. Tapping thumbs-up
 * sends a vote and raises the shown count.
 */
package com.alrerex.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.entity.IssueEntity;
import com.alrerex.network.NetworkManager;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.JSONParser;
import com.alrerex.utility.Utility;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

/**
 * Receives clicks from the back button, the issue image and the thumbs-up image, and passes each
 * click on to Screen after handling it.
 */
public class ReportDetailScreen extends Screen implements
		android.view.View.OnClickListener {

	private static final String CLASSNAME = "ReportDetailScreen";

	/**
	 * Lets other code reach the current screen without keeping it in memory after the activity is
	 * gone; onCreate replaces it each time.
	 */
	public static WeakReference<ReportDetailScreen> appInstance = null;
    public TelephonyManager telephonymanager;
	/**
	 * Used only by doFetchReport to download the large image for city reports.
	 */
	private NetworkManager network = new NetworkManager();

	private Button mBackButton;
	private TextView mDateCreated;
	private TextView mDateUpdated;

	private TextView mIssueType;
	private TextView mPhoneType;
	private TextView mLocation;
	private TextView mStatusValue;
	private TextView mDescription;
	private TextView mComments;
	private TextView mIssueId;

	private ImageView mIssueImage;
	private ImageView mPhoneImage;

	/**
	 * Progress dialog created in onCreate and replaced in onClick; doFetchReport.onPostExecute
	 * dismisses whichever one the field holds when the task ends.
	 */
	private Dialog dialog;

	/**
	 * Report id as a string, sent to GetReportDetailByID and SetVote and used as the vote key in
	 * param.
	 */
	private String reportID;

	/**
	 * Holds the most recently started fetch task of each kind; each new start overwrites the
	 * field.
	 */
	private static doFetchReport fetchDetailsTask;
	private static doFetchReport fetchImageTask;

	private static doSetVote submitvote_task;
	
	public static String uniqueID;
	/**
	 * Index into REPORTS_MY_CITY or REPORTS_MY_REPORTS, taken from the extras; a negative
	 * user-report index means the report is not in the list.
	 */
	private int mPosition = 0;
	private ImageView mThumbsUp;
	public TextView mThumbCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.logInfo(CLASSNAME, "onCreate", "");
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reportdetailscreen);

		// The fetch tasks started below render through the view fields, but their UI callbacks run
		// on the main thread only after onCreate returns, by which time the findViewById calls
		// further down have run.
		appInstance = new WeakReference<ReportDetailScreen>(this);

		try {

			Bundle extras = null;
			extras = getIntent().getExtras();
			// The extras key decides which MapActivityGroup entry hosts the dialog: "MyCity" for
			// city reports, "MyReport" otherwise; onClick uses the same rule.
			String key = "MyReport";
			if (extras.containsKey("#cityReportPosition")) {
				key = "MyCity";
			}

			dialog = new Dialog(MapActivityGroup.group.get(key),
					R.style.Dialog);
			dialog.setContentView(R.layout.customdialog);

			// Non-null only when a previous instance handed an object across a configuration
			// change, in which case no new fetch is started.
			Object data = getLastNonConfigurationInstance();

			// Only fetch when not resuming from a saved instance
			if (data == null) {

				if (extras != null) {
					Utility.logInfo(CLASSNAME, "onCreate", "position== "
							+ mPosition + " reportID == " + reportID);
					// Fetch city report details
					if (extras.containsKey("#cityReportPosition")) {
						mPosition = extras.getInt("#cityReportPosition");
						Utility.logInfo(CLASSNAME, "onCreate",
								"Report position city == " + mPosition);
						// City reports are fetched by doFetchReport with choice 0, which falls
						// back to this list entry if the server call or parse fails.
						reportID = String
								.valueOf(Utility.REPORTS_MY_CITY.get(mPosition).IssueId);
						fetchDetailsTask = new doFetchReport();
						fetchDetailsTask.execute(0);
					}

					// Fetch user report details
					else if (extras.containsKey("#myReportPosition")) {
						mPosition = extras.getInt("#myReportPosition");
						Utility.logInfo(CLASSNAME, "onCreate",
								"Report position report == " + mPosition);
						// A non-negative position reads the id from the user's report list; a
						// negative one takes it from the #ReportId extra, so position -1 with
						// #ReportId 42 gives reportID "42".
						reportID = mPosition >= 0 ? String
								.valueOf(Utility.REPORTS_MY_REPORTS.get(mPosition).IssueId)
								: String.valueOf(extras.getInt("#ReportId"));
						(new doFetchReportDetail()).execute();
					}
				}
			}

			mThumbCount = (TextView) findViewById(R.id.ThumbsUp);
			mThumbsUp = (ImageView) findViewById(R.id.ThumbsUpImage);
			// With votes hidden, both the thumbs-up image and its count are removed from the
			// layout, so they take no space.
			if(Utility.SHOW_VOTES == false)
			{
				mThumbsUp.setVisibility(View.GONE);
				mThumbCount.setVisibility(View.GONE);
			}
			// Back button
			mBackButton = (Button) findViewById(R.id.BackButton);

			// Issue Image
			mIssueImage = (ImageView) findViewById(R.id.IssueImage);
			mIssueImage.setFocusable(true);
			// Issue Type
			mIssueType = (TextView) findViewById(R.id.IssueType);

			// Issue Id
			mIssueId = (TextView) findViewById(R.id.IssueId);

			// Phone Type
			mPhoneType = (TextView) findViewById(R.id.PhoneType);

			// Location
			mLocation = (TextView) findViewById(R.id.location);

			// Status
			mStatusValue = (TextView) findViewById(R.id.StatusValue);

			// Date Created
			mDateCreated = (TextView) findViewById(R.id.DateCreated);

			// Date Updated
			mDateUpdated = (TextView) findViewById(R.id.DateUpdated);

			// Phone Image
			mPhoneImage = (ImageView) findViewById(R.id.PhoneDummyImage);
			// With the id label gone, the phone image is aligned to the top of the issue image
			// with no margin, taking the space the label used.
			if (Utility.SHOW_REPORT_ID == false) 
			{
				mIssueId.setVisibility(View.GONE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPhoneImage.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, mIssueImage.getId());
				layoutParams.topMargin = 0;
				mPhoneImage.setLayoutParams(layoutParams);
			}
			// Set ID label
			mIssueId.setText( String.format(getString( R.string.label_issue_id), ""));
			
			// Description
			mDescription = (TextView) findViewById(R.id.UserCommentsSpace);

			// Comments
			mComments = (TextView) findViewById(R.id.CommentsValue);
			// Keeps focus off the comments so the requestFocus call below can give it to the issue
			// image.
			mComments.setFocusable(false);

			
			mBackButton.setOnClickListener(this);
			mIssueImage.setOnClickListener(this);
			mThumbsUp.setOnClickListener(this);
			mIssueImage.requestFocus();
			
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "onCreate", e, "");
		}
	}

	/*
	 * Click Action
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {

		try {

			// Common variables
			String tabName = "MyReport";
			Bundle extras = getIntent().getExtras();

			// Detect parent
			if (extras.containsKey("#cityReportPosition")) {
				tabName = "MyCity";
			}

			// Detect Activity
			if (v == mBackButton) {
				param.put("EVENT", "BackButton");
				// Navigation goes through the hosting activity group rather than finishing this
				// activity directly.
				MapActivityGroup.group.get(tabName).back();
			} else if (v == mIssueImage) {
				param.put("EVENT", "FullIssueImage");
				// for video and audio
				if (Utility.REPORT_DETAILS.Image != null && (Utility.REPORT_DETAILS.Image.contains("video")
						|| Utility.REPORT_DETAILS.Image.contains("audio"))) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(Utility.REPORT_DETAILS.Image));
					startActivity(intent);

				} else {

					// A fresh dialog is shown while the image loads; args[1], the large image URL,
					// is read only on the city report path.
					dialog = new Dialog(MapActivityGroup.group.get(tabName),
							R.style.Dialog);

					dialog.setContentView(R.layout.customdialog);
					dialog.show();

					fetchImageTask = new doFetchReport();
					fetchImageTask.execute(1,
							Utility.REPORT_DETAILS.ImageUrlLg);

				}

			}
			else if (v == mThumbsUp) {
				param.put("EVENT", "VOTE");
				// Records the vote under the report id before the request is sent.
				param.put(reportID, "1");
				mThumbCount.invalidate();
				submitvote_task = new doSetVote();
				submitvote_task.execute(0);
				
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

		super.onClick(v);
	}

	/*
	 * Handle on device back button press Event
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key finishes this activity, and the event is still passed to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				Utility.logVerbose(CLASSNAME, "onKeyDown", "");
				finish();
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onKeyDown", e, "");
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets up reports for display
	 */
	private void setupReportDetails(IssueEntity Reportitem, boolean is_complete) {
		try {

			Utility.logVerbose(CLASSNAME, "setupReportDetails", "setupReports = "
					+ Reportitem.ReportType);

			// Issue image
			mIssueImage.setImageBitmap(Reportitem.ThumbnailImage);
			// Issue Type
			mIssueType.setText(Reportitem.ReportType);

			// Issue ID
			mIssueId.setText(String.format(getString( R.string.label_issue_id), Reportitem.IssueId));

			// Phone type
			mPhoneType.setText(Reportitem.DeviceType + " " + Reportitem.DeviceModel);

			// Location
			mLocation.setText(Utility.ellipsize(Reportitem.Address, this, 225));

			// Description
			mDescription.setText(Reportitem.Description);

			// Status
			if (Reportitem.StatusType != null
					&& !Reportitem.StatusType.equals("")) {
				mStatusValue.setText(Reportitem.StatusType);
			}

			// Date Created
			String dateCreated = "";
			if (Reportitem.DateCreated != null
					&& !Reportitem.DateCreated.equals("")) {
				// The server date is parsed with one pattern and re-formatted with the display
				// pattern; a ParseException jumps to the catch at the end, leaving every later
				// field unset.
				SimpleDateFormat parse_formatter = new SimpleDateFormat(Utility.PARSE_DATE_FORMAT_PATTERN);
				SimpleDateFormat display_formatter = new SimpleDateFormat(Utility.DISPLAY_DATE_FORMAT_PATTERN);

				dateCreated = display_formatter.format(parse_formatter.parse(Reportitem.DateCreated));
				mDateCreated.setText(getString(R.string.label_date_created) + " " + dateCreated);

			} else {
				// With no creation date, the default_value_date_updated string is shown.
				dateCreated = getString( R.string.default_value_date_updated);
				mDateCreated.setText(getString(R.string.label_date_created) + " " + dateCreated);
			}

			// Date Updated
			String dateUpdated = "";
			if (Reportitem.DateUpdated != null
					&& !Reportitem.DateUpdated.equals("")) {
				SimpleDateFormat parse_formatter = new SimpleDateFormat(Utility.PARSE_DATE_FORMAT_PATTERN);
				SimpleDateFormat display_formatter = new SimpleDateFormat(Utility.DISPLAY_DATE_FORMAT_PATTERN);

				dateUpdated = display_formatter.format(parse_formatter.parse(Reportitem.DateUpdated));
				mDateUpdated.setText(getString( R.string.label_date_updated) + " "
						+ dateUpdated);

			} else {
				dateUpdated = getString(R.string.default_value_date_updated);
				mDateUpdated.setText(getString(R.string.label_date_updated)
						+ " " + dateUpdated);
			}

			// If Comments is not null and not empty
			if (Reportitem.Comments != null && !Reportitem.Comments.equals("")) {
				mComments.setText(Reportitem.Comments);
			}
			// Vote count is shown as "+ " and the number, for example "+ 7".
			mThumbCount.setText("+ "+Reportitem.Votes);
			mThumbCount.invalidate();

			// If this is all complete, set default values wherever not set for
			// a
			// proper UI
			if (is_complete) 
			{
				// If Date Updated variable is null or empty
				if (Reportitem.DateUpdated == null
						|| Reportitem.DateUpdated.equals("")) {
					mDateUpdated.setText(getString(R.string.label_date_updated)
							+ " " + getString( R.string.label_date_unknown));
				}

				// If Comments variable is null or empty
				if (Reportitem.Comments == null
						|| Reportitem.Comments.equals("")) {
					mComments.setText(getString(R.string.text_comments_empty));
				}
				
			}

		}

		catch (Exception e) {
			Utility.logError(CLASSNAME, "setupReportDetails", e, "");
		}
	}

	/*
	 * AsyncTask to fetch the Report Detail
	 */
	public class doFetchReportDetail extends AsyncTask<Object, Object, Object> {

		private static final String CLASSNAME = "ReportDetailScreen.FetchReportDetails";

		@Override
		protected Object doInBackground(Object... args) {

			Utility.logVerbose(CLASSNAME, "doInBackground", "reportID="
					+ reportID);

			// A missing extra reads as 0; a negative position leaves REPORT_DETAILS as it was, so
			// the first update shows whatever it already held.
			int pos = getIntent().getIntExtra("#myReportPosition", 0);

			if (pos >= 0) {
				Utility.REPORT_DETAILS = Utility.REPORTS_MY_REPORTS.get(pos);
			}

			// Renders the cached entry at once, before the network call blocks.
			publishProgress();
			String response = HTTPCalls.GetReportDetailByID(reportID);

			if (response == null) {
				this.cancel(false);
				return null;
			}

			IssueEntity serverReport = JSONParser.parseReportDetails(response,ReportDetailScreen.this);

			if (serverReport == null) {
				this.cancel(false);

			} else {
				// The server copy is stored in the database, then takes the local ThumbnailImage
				// and Image of the entry shown so far before it replaces REPORT_DETAILS.
				Utility.DATABASE.updateReport(serverReport);
				serverReport.ThumbnailImage = Utility.REPORT_DETAILS.ThumbnailImage;
				serverReport.Image = Utility.REPORT_DETAILS.Image;
				Utility.REPORT_DETAILS = serverReport;
				publishProgress();
			}

			return null;
		}

		/**
		 * Runs on the UI thread for each publishProgress call and always renders with is_complete
		 * false.
		 */
		protected void onProgressUpdate(Object... values) {
			setupReportDetails(Utility.REPORT_DETAILS, false);
			super.onProgressUpdate(values);
		}

	}

	/*
	 * AsyncTask to fetch the Image Details
	 */
	public class doFetchReport extends AsyncTask<Object, Object, Object> {

		private static final String CLASSNAME = "ReportDetailScreen.dofetchReport";

		@Override
		protected Object doInBackground(Object... args) {
			try {
				Utility.logVerbose(CLASSNAME, "doInBackground", "");

				int choice = Integer.parseInt(args[0].toString());

				// At first execution
				if (choice == 0) {

					try {

						// For user reports, a null response or a failed parse falls back to the
						// list entry; a parsed report takes the list entry's thumbnail and Image,
						// then is saved to the database.
						if (getIntent().getExtras().containsKey(
								"#myReportPosition")) {
							String response = HTTPCalls
									.GetReportDetailByID(String
											.valueOf(Utility.REPORTS_MY_REPORTS.get(
													getIntent().getIntExtra(
															"#myReportPosition",
															0)).IssueId));
							if (response == null) {
								Utility.REPORT_DETAILS = Utility.REPORTS_MY_REPORTS
										.get(getIntent().getIntExtra(
												"#myReportPosition", 0));
							}
							else
							{
								Utility.REPORT_DETAILS = JSONParser.parseReportDetails(response,ReportDetailScreen.this);
								if (Utility.REPORT_DETAILS == null) {
									Utility.REPORT_DETAILS = Utility.REPORTS_MY_REPORTS
											.get(getIntent().getIntExtra(
													"#myReportPosition", 0));
								}
								else
								{
									Utility.REPORT_DETAILS.ThumbnailImage = Utility.REPORTS_MY_REPORTS
													.get(getIntent().getIntExtra(
															"#myReportPosition",
															0)).ThumbnailImage;
									Utility.REPORT_DETAILS.Image = Utility.REPORTS_MY_REPORTS
													.get(getIntent().getIntExtra(
															"#myReportPosition",
															0)).Image;
									Utility.DATABASE.updateReport(Utility.REPORT_DETAILS);
								}
							} 

						} else {
							String response = HTTPCalls
									.GetReportDetailByID(reportID);
							Utility.REPORT_DETAILS = JSONParser.parseReportDetails(response,ReportDetailScreen.this);
							// A failed request or parse falls back to the city list entry.
							if (Utility.REPORT_DETAILS == null) {
								Utility.REPORT_DETAILS = Utility.REPORTS_MY_CITY.get(mPosition);
							}
						}

						return "0";
					} catch (Exception e) {
						Utility.logError(CLASSNAME, "do in background value0",
								e, "");

					}
				}
				// At second execution
				else if (choice == 1) {
					try {
						// For user reports, Image holds a content URI whose last path segment is
						// the media id; the thumbnail comes from MediaStore images or video
						// depending on the path.
						if (getIntent().getExtras().containsKey(
								"#myReportPosition")) {
							if (Utility.REPORT_DETAILS.Image != null
									&& !Utility.REPORT_DETAILS.Image.equals("")) {
								Uri thumbnailUri = Uri
										.parse(Utility.REPORT_DETAILS.Image);
								long id = ContentUris
										.parseId(thumbnailUri);
								BitmapFactory.Options options = new BitmapFactory.Options();
								final double scale = getResources().getDisplayMetrics().density;
								// The 320 dp size is converted to pixels and rounded: at density
								// 2.0, 320 × 2.0 + 0.5 = 640.5, which truncates to 640.
								options.outHeight = (int) (320.0 * scale + 0.5);
								options.outWidth = (int) (320.0 * scale + 0.5);

								if (thumbnailUri.getPath().contains("images")) {
									Utility.REPORT_DETAILS.FullImage = MediaStore.Images.Thumbnails
											.getThumbnail(getContentResolver(),
													id,
													MediaStore.Images.Thumbnails.MINI_KIND,
													options);
								} else if (thumbnailUri.getPath().contains(
										"video")) {
									Utility.REPORT_DETAILS.FullImage = MediaStore.Video.Thumbnails
											.getThumbnail(getContentResolver(),
													id,
													MediaStore.Video.Thumbnails.MINI_KIND,
													options);
								}
							} else {
								// A user report without media gets the ico_noimage bitmap as its
								// full image.
								Bitmap defaultImg = ((BitmapDrawable) getResources()
										.getDrawable(R.drawable.ico_noimage))
										.getBitmap();
								Utility.REPORT_DETAILS.FullImage = defaultImg;
							}
						} else {
							// City report images are downloaded from the URL passed as args[1].
							Utility.REPORT_DETAILS.FullImage = network
									.getHTTPImage(args[1].toString(), 0, 0);
						}

						return "1";
					} catch (Exception e) {
						Utility.logError(CLASSNAME, "do in background value1",
								e, "");
					}
				}

			} catch (Exception e) {
				Utility.logError(CLASSNAME, "doInBackground", e, "");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// Renders the final data with placeholders applied before the dialog closes; for
				// choice 1, FullIssueImage opens only after FullImage has been set.
				setupReportDetails(Utility.REPORT_DETAILS, true);

				int choice = Integer.parseInt(result.toString());

				// At first execution
				if (choice == 0) {
					dialog.dismiss();
				} else if (choice == 1) {
					dialog.dismiss();
					Intent fullissueimage_intent = new Intent(
							ReportDetailScreen.this, FullIssueImage.class);
					startActivity(fullissueimage_intent);

				}

			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onPostExecute", e, "");
			}
			super.onPostExecute(result);
		}

	}

	/*
	 * AsyncTask to submit a vote for the report
	 */
	public class doSetVote extends AsyncTask<Object, Object, Object> {

		private static final String CLASSNAME = "ReportDetailScreen$dofetchReport";

		@Override
		protected void onPreExecute() {
			try {
				publishProgress("showanim");
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onPreExecute", e, "");
			}
		}

		@Override
		protected Object doInBackground(Object... args) {
			try {
				// The server response is only logged, and "closeanim" is published whenever
				// SetVote returns without throwing.
				String vote = HTTPCalls.SetVote(reportID);
				Log.e(CLASSNAME, "vote== " + vote);
				publishProgress("closeanim");
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "doInBackground", e, "");
			}

			return null;
		}

		protected void onProgressUpdate(Object... values) {
			try {
				// The local count rises once the vote has been sent ("closeanim").
				if (values[0].equals("closeanim")) {
					// Increments the shared entity, so later renders keep the new count, for
					// example 4 becomes "+5".
					Utility.REPORT_DETAILS.Votes++;
					mThumbCount.setText("+" + Utility.REPORT_DETAILS.Votes);
					mThumbCount.invalidate();
				}
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onProgressUpdate", e, "");
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}

}
