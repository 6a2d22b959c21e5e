/*
 * Runs a form for composing an issue report: location, report type, description, landmark, author
 * details and media attachments. The attachments live in the static Utility.REPORT_MEDIA_* lists,
 * which outlive a recreated instance. setMediaArrays copies them into per-instance lists. onCreate
 * fills the form from intent extras, builds thumbnails and starts background lookups. The report
 * type spinner stays disabled until doGetCustomer finishes. Submitting validates the form, builds
 * a fresh IssueEntity and runs doSubmitReport, which posts the report and then its media, records
 * it in Utility.DATABASE and finishes; a failure offers retry or save for later. Saving for later
 * writes a pending report with its media through Utility.DATABASE.
 */
package com.alrerex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.entity.IssueEntity;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.JSONParser;
import com.alrerex.utility.Utility;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements View.OnClickListener so every button wired in onCreate shares one handler. That
 * handler dispatches by view identity and then always passes the click on to the inherited
 * Screen.onClick.
 */
public class ReportingScreen extends Screen implements View.OnClickListener {

    /**
     * Tag passed as the first argument of every Utility log call from the activity itself; the
     * inner submit task has its own.
     */
    private static final String    CLASSNAME        = "ReportingScreen";

    /**
     * Set in onCreate to the newest instance. The weak reference does not keep a destroyed
     * activity reachable, so any reader must handle get() returning null.
     */
    public static WeakReference<ReportingScreen> appInstance       = null;

    /**
     * Progress dialog of the submission in flight, or null when none runs. It is static so a
     * recreated instance still sees it. onResume shows it again when non-null, onSaveInstanceState
     * only dismisses it, and onPostExecute and onCancelled dismiss it and reset it to null.
     */
    public static Dialog                         mSendingReportDialog = null;

    /**
     * The view fields below are found in onCreate. onClick compares the clicked view against them
     * by reference, so they must hold the exact instances the listeners were set on.
     */
    private TextView                            mSubmitReportButton;
    private TextView                            mCancelButton;

    private TextView                            mSaveForLater;

    private ImageView                           mAddMediaItem;

    private EditText                            mDetailEditText;

    /**
     * Per-instance snapshots of the three static media lists, refreshed by setMediaArrays in
     * onCreate and onResume. saveForLater and onPostExecute read these snapshots, while
     * submitReport, the add-media limit and the remove handler work on the static lists.
     */
    private ArrayList<Uri>                      mIssueMediaAudio     = new ArrayList<Uri>();
    private ArrayList<Uri>                      mIssueMediaImages    = new ArrayList<Uri>();
    private ArrayList<Uri>                      mIssueMediaVideo     = new ArrayList<Uri>();
    private ScrollView                          scrollview           = null;
    /**
     * Position 0 always holds a placeholder entry, first the loading label and later the choose
     * label. reportIsValid treats position 0 as no type chosen.
     */
    private Spinner                             mIssueSpinner;

    private ArrayAdapter<String>                adapter;

    /**
     * mLocationAddress shows the address label followed by the address, the loading text or the
     * unknown-address text. mAdvisory is made visible in onCreate.
     */
    private TextView                            mLocationAddress, mAdvisory;
    private TextView                            mLocationCoordinates;
    private Button                              mEditLocation;

    private LinearLayout                        mIssueMedia;

    /**
     * Working copy of the report being edited. Latitude and Longitude are kept as strings, and
     * "0.0" results when the intent extra is missing. Id comes from PendingId when the form
     * reopens a saved report.
     */
    private IssueEntity                         mIssue;

    /**
     * Display density factor, read once in onCreate.
     */
    private float                               scale;

    /**
     * Thumbnail edge in pixels, 40 dp rounded to nearest. With density 1.5 this is (int)(40 * 1.5
     * + 0.5) = (int)60.5 = 60; with density 2.0 it is 80.
     */
    private int                                 pixels;

    /**
     * params[0] must be an IssueEntity. The task returns it with IssueId set; when the task is
     * cancelled, onCancelled runs instead and the result is not used.
     */
    public class doSubmitReport extends AsyncTask<Object, Object, Object> {
        /**
         * Log tag for the submit task, distinct from the activity's tag.
         */
        private static final String CLASSNAME = "ReportingScreen.doSubmitReport";

        /**
         * Horizontal bar found in the progress dialog layout during onPreExecute. onProgressUpdate
         * moves it through 10, 20, 30, 40, 60, 80 and 100 as submission advances.
         */
        ProgressBar                 progressBar;

        /**
         * Runs on the UI thread before doInBackground. Author fields are stored first, so they
         * persist even if the network part fails. The dialog is then built from the progressbar
         * layout with no title and shown.
         */
        protected void onPreExecute() {
            Utility.logInfo(CLASSNAME, "onPreExecute", "");
            try {
                savePersonalData();
                ReportingScreen.mSendingReportDialog = new Dialog(ReportingScreen.this);
                mSendingReportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSendingReportDialog.setContentView(R.layout.progressbar);

                progressBar = (ProgressBar) mSendingReportDialog.findViewById(R.id.progress_horizontal);
                mSendingReportDialog.show();

                // Every publishProgress call in this task uses the same layout: a tag, a percent
                // as an Integer, and a toast text where an empty string means no toast.
                publishProgress("UpdateList", 10, "");
            } catch (Exception e) {
                Utility.logError(CLASSNAME, "onPreExecute", e, "");
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            Utility.logInfo(CLASSNAME, "doInBackground", "");
            IssueEntity issueToSubmit = (IssueEntity) params[0];
            try {
                String response;
                publishProgress("UpdateList", 20, "");
                response = submitReport(issueToSubmit);

                if (isCancelled()) {
                    issueToSubmit = null;
                } else {
                    issueToSubmit.IssueId = Integer.parseInt(response);
                    Utility.logInfo(CLASSNAME, "doInBackground", "response == " + response);
                }
            } catch (Exception e) {
                Utility.logError(CLASSNAME, "doInBackground", e, "");
                // No report id came back (submitReport failed and returned null, or the id is not
                // a number): the task is cancelled, so onCancelled offers try again / save for
                // later, and the pending copy stays.
                cancel(false);
            }
            return issueToSubmit;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            try {
                Utility.logVerbose(CLASSNAME, "onProgressUpdate", "");
                int progress = Integer.parseInt(values[1].toString());
                String message = (String) values[2];

                progressBar.setProgress(progress);

                if (!message.equals("")) {
                    Toast.makeText(ReportingScreen.this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utility.logError(CLASSNAME, "onProgressUpdate", e, "");
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                IssueEntity submitted = (IssueEntity) result;
                if (!Utility.REPORT_MEDIA_IMAGES.isEmpty()) {
                    submitted.Image = mIssueMediaImages.size() > 0 ? mIssueMediaImages.get(0).toString() : "";
                } else if (!Utility.REPORT_MEDIA_VIDEOS.isEmpty()) {
                    submitted.Image = mIssueMediaVideo.size() > 0 ? mIssueMediaVideo.get(0).toString() : "";
                } else if (!Utility.REPORT_MEDIA_AUDIO.isEmpty()) {
                    submitted.Image = mIssueMediaAudio.size() > 0 ? mIssueMediaAudio.get(0).toString() : "";
                }

                System.out.println("onPostExecute: LANDMARK IS = " + submitted.Landmark);
                Utility.logInfo(CLASSNAME, "onPostExecute", "Updating DB...");
                // The three database calls run in this order with the same entity. Its Id is the
                // PendingId the form was opened with, or 0 when the intent had none.
                Utility.DATABASE.createReport(submitted);
                Utility.DATABASE.deletePendingReport(submitted);
                Utility.DATABASE.deleteMediaItemsForIssue(submitted);

                Utility.logInfo(CLASSNAME, "onPostExecute", "Setting Flags...");
                // Static results for other screens to read after this activity finishes. The
                // coordinate strings are parsed back to doubles, so a non-numeric value throws
                // here and skips finish().
                Utility.REPORT_SUBMITTED = true;
                Utility.REPORT_SUBMITTED_LAT = Double.parseDouble(submitted.Latitude);
                Utility.REPORT_SUBMITTED_LNG = Double.parseDouble(submitted.Longitude);
                Utility.REPORT_DETAILS = submitted;

                if (Utility.DEBUG_MODE) {
                    Utility.exportDatabase();
                }

                Utility.logInfo(CLASSNAME, "onPostExecute", "Calling Finish...");
                // finish() sits inside the try, so if any database step throws, the activity stays
                // open with the form intact. The finally block still removes the progress dialog.
                finish();
            } catch (Exception e) {
                Utility.logError(CLASSNAME, "onPostExecute", e, "");
            } finally {
                if (mSendingReportDialog != null) {
                    Utility.logInfo(CLASSNAME, "onPostExecute", "Dismissing Dialog...");
                    mSendingReportDialog.dismiss();
                    mSendingReportDialog = null;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.logInfo(CLASSNAME, "onCancelled", "");
            mSendingReportDialog.dismiss();
            mSendingReportDialog = null;
            onCreateDialog(SUBMIT_NETWORK_ERROR).show();
        }

        /**
         * Called from doInBackground, so it runs off the UI thread and may call publishProgress.
         * The report is created on the server and the reply is parsed into an id string. The id is
         * then used to upload the static image, video and audio lists in that order. Any exception
         * is logged and yields null, which doInBackground turns into a cancellation.
         */
        public String submitReport(IssueEntity issue) {
            Utility.logInfo(CLASSNAME, "submitReport", "device model = " + Utility.getDeviceVersion());
            try {
                String response;

                publishProgress("UpdateList", 30, getString(R.string.toast_creating_report));
                response = HTTPCalls.createThreeOneOne(getApplicationContext(),issue);
                response = JSONParser.parseThreeOneOne(response, ReportingScreen.this);

                // A null parse result means no id. cancel(false) marks the task cancelled without
                // interrupting the running thread, and no media is sent.
                if (response == null) {
                    cancel(false);
                    return null;
                }

                publishProgress("UpdateList", 40, getString(R.string.toast_creating_media));

                // The same ContentResolver and report id are handed to each of the three upload
                // calls below. The percent after each is fixed, not based on sizes.
                ContentResolver cr = getContentResolver();

                HTTPCalls.addImages(Utility.REPORT_MEDIA_IMAGES, cr, response);
                publishProgress("UpdateList", 60, "");

                HTTPCalls.addVideos(Utility.REPORT_MEDIA_VIDEOS, cr, response);
                publishProgress("UpdateList", 80, "");

                HTTPCalls.addAudio(Utility.REPORT_MEDIA_AUDIO, cr, response);
                publishProgress("UpdateList", 100, "");

                return response;
            } catch (Exception e) {
                Utility.logError(CLASSNAME, "submitReport", e, "");
            }
            return null;
        }
    }

    /**
     * Background lookup keyed on the issue location and a language code. Its only visible effect
     * on this screen is that onPostExecute builds the report type list once the lookup is done or
     * skipped.
     */
    public class doGetCustomer extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {
            // Runs whether or not the lookup happened, so the spinner always leaves its disabled
            // loading state once this task ends.
            setReportTypeDropDownList();
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object... args) {
            Utility.logInfo(CLASSNAME, "doGetCustomer", "");

            // An invalid location skips the lookup entirely, and doInBackground returns null
            // straight away.
            if (!Utility.locationIsInvalid(mIssue.Latitude, mIssue.Longitude)) {
                Location loc = new Location("AGPS");
                loc.setLatitude(Double.parseDouble(mIssue.Latitude));
                loc.setLongitude(Double.parseDouble(mIssue.Longitude));

                // The language comes from the current configuration. If reading it throws, the
                // code falls back to the stored "Locale" preference mapped through
                // Utility.LOCALES. With no stored preference it uses the default locale's
                // language.
                String locale;
                SharedPreferences sf = getSharedPreferences("UserPrefs", MODE_PRIVATE);
                try {
                    locale = getResources().getConfiguration().locale.getLanguage();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (sf.contains("Locale")) {
                        locale = Utility.LOCALES.get(sf.getString("Locale", "English"));
                    } else {
                        locale = Locale.getDefault().getLanguage();
                    }
                }

                // Called on the background thread with the activity passed in.
                Utility.getCustomerInfo(loc, locale, ReportingScreen.this);
            }

            return null;
        }

    }

    /**
     * Reverse lookup of the issue coordinates. params[0] must be the latitude string and params[1]
     * the longitude string, as setAddressLabel passes them.
     */
    public class doGetAddressFromLatLng extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a non-empty string here, so setAddressLabel takes its
            // direct-text branch and does not start another lookup.
            if (result != null) {
                setAddressLabel((String) result);
            } else {
                String address = getResources().getString(R.string.label_report_address_unknown);
                setAddressLabel(address);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Starts from the unknown-address label. An invalid location, an empty parse result or
            // any exception all leave this fallback as the result.
            String address = getResources().getString(R.string.label_report_address_unknown);

            try {
                if (!Utility.locationIsInvalid(mIssue.Latitude, mIssue.Longitude)) {
                    String response = HTTPCalls.getAddressByLatLng((String) params[0], (String) params[1]);

                    Utility.logDebug(CLASSNAME, "doGetAddressFromLatLng.doInBackground", "Response: " + response);

                    // The parsed address is trimmed, so an all-blank reply counts as empty and
                    // keeps the fallback.
                    String responseAddress = JSONParser.parseAddress(response).trim();

                    if (responseAddress.length() > 0) {
                        address = responseAddress;
                    }
                }
                Utility.logDebug(CLASSNAME, "doGetAddressFromLatLng.doInBackground", "Address: " + address);

            } catch (Exception e) {
                Utility.logError(CLASSNAME, "doGetAddressFromLatLng.doInBackground", e, "");
            }
            return address;
        }

    }

    /**
     * Set by a thumbnail's click just before the remove drawer opens. The REMOVE_MEDIA_DRAWER
     * result later removes this view and its URI.
     */
    private MediaThumbnail selectedMediaItem;

    /**
     * The author fields below start hidden. setAuthorFields shows only those with no stored value,
     * and reportIsValid and savePersonalData ignore the hidden ones.
     */
    private EditText                            mFirstName;

    private EditText                            mLastName;

    private EditText                            mEmail;

    private EditText                            mTelephone;

    private EditText                            mLandmark;

    /**
     * Compass direction label computed by setDirection on each resume. It is copied into both
     * submitted and saved reports.
     */
    private String                              mDirection;

    /**
     * The task references are static, so a recreated instance still sees the previous submit task
     * and can cancel it before starting a new one.
     */
    private static doSubmitReport               submitReportAsyncTask;

    private static doGetAddressFromLatLng       addressLookupTask;

    private static doGetCustomer                getCustomerTask;

    /**
     * Dialog ids.
     */
    private static final int                    NETWORK_ERROR_DIALOG = 0;

    /**
     * ATTACH_MEDIA and EDIT_ADDRESS are request codes for startActivityForResult, not dialog ids.
     * They share one switch in onActivityResult with DrawerScreen.EDIT_MEDIA_DRAWER and
     * REMOVE_MEDIA_DRAWER, and duplicate constant values there would not compile.
     */
    private final int                           ATTACH_MEDIA         = 1;

    private final int                           EDIT_ADDRESS         = 2;

    /**
     * Dialog id of the "save before leaving?" prompt shown by the cancel button.
     */
    private final int                           SAVE_FOR_LATER       = 3;

    /**
     * Dialog ids for removing the last attachment, hitting the attachment limit and a failed
     * submission.
     */
    private final int                           NOT_ENOUGH_MEDIA     = 10;

    private final int                           TOO_MUCH_MEDIA       = 11;

    private final int                           SUBMIT_NETWORK_ERROR = 12;

    /**
     * Obtained in onResume, where the orientation listener is registered.
     */
    private SensorManager                     sensorManager        = null;

    /**
     * Stores the orientation sensor's azimuth, values[0] in degrees, into the static
     * Utility.CURRENT_ORIENTATION. setDirection later reads it. Events from other sensor types are
     * ignored.
     */
    private SensorEventListener               orientationListener  = new SensorEventListener() {
                                                                       public void onSensorChanged(SensorEvent e) {
                                                                           if (e.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                                                                               Utility.CURRENT_ORIENTATION = e.values[0];
                                                                           }
                                                                       }

                                                                       // Accuracy changes need no handling; only the latest
                                                                       // azimuth matters.
                                                                       public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                                                       }
                                                                   };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Retry repeats the customer lookup from the saved current location and the stored
            // "Locale" preference, defaulting to "EN". Cancel starts CSTabActivity and does not
            // finish this activity.
            case NETWORK_ERROR_DIALOG:
                dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.alertmsg_no_network_title))
                        .setMessage(getString(R.string.alertmsg_no_network))
                        .setPositiveButton(getString(R.string.alertmsg_retry), new DialogInterface.OnClickListener() {
                            private final String CLASSNAME = "ReportingScreen.NetworkErrorButtonRetry";

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                logClick(CLASSNAME, null);
                                Location loc = new Location("Saved");
                                loc.setLatitude(Utility.CURRENT_LOCATION_LAT);
                                loc.setLongitude(Utility.CURRENT_LOCATION_LNG);
                                String locale = getSharedPreferences("UserPrefs", MODE_PRIVATE)
                                        .getString("Locale", "EN");
                                Utility.getCustomerInfo(loc, locale, ReportingScreen.this);

                            }
                        }).setNegativeButton(getString(R.string.alertmsg_cancel), new DialogInterface.OnClickListener() {
                            private final String CLASSNAME = "ReportingScreen.NetworkErrorButtonCancel";

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                logClick(CLASSNAME, null);
                                Intent intent = new Intent(ReportingScreen.this, CSTabActivity.class);
                                startActivity(intent);
                            }
                        }).create();
                break;

            // Yes saves a pending copy and finishes. No finishes at once and keeps nothing.
            case SAVE_FOR_LATER:
                dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alert_save_message))
                        .setPositiveButton(getString(R.string.alert_save_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                saveForLater();
                            }
                        }).setNegativeButton(getString(R.string.alert_save_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).create();
                break;

            // Shown by the remove handler when exactly one attachment is left; OK only closes it.
            case NOT_ENOUGH_MEDIA:
                dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alert_not_enough_media))
                        .setPositiveButton(getString(R.string.alert_button_ok), null).create();
                break;

            case TOO_MUCH_MEDIA:
                dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alert_too_much_media))
                        .setPositiveButton(getString(R.string.alert_button_ok), null).create();
                break;

            // Last case, so it needs no break. The retry button runs validation again and builds a
            // report with a fresh timestamp.
            case SUBMIT_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alert_network_error_on_submit))
                        .setPositiveButton(getString(R.string.alert_try_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startSubmitReport();
                            }
                        }).setNegativeButton(getString(R.string.alert_save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveForLater();
                            }
                        }).create();
        }
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == mCancelButton) {
                param.put("EVENT", "CancelButton");
                try {
                    onCreateDialog(SAVE_FOR_LATER).show();
                } catch (Exception e) {
                    Utility.logError(CLASSNAME, "OnClick", e, "On Press of Cancel Button");
                }
            } else if (v == mSubmitReportButton) {
                startSubmitReport();

            } else if (v == mAddMediaItem) {
                // Counts attachments across all three static lists. With a limit of 3, two images
                // plus one audio clip gives 3, which shows TOO_MUCH_MEDIA instead of the drawer.
                int count = Utility.REPORT_MEDIA_IMAGES.size() + Utility.REPORT_MEDIA_VIDEOS.size()
                        + Utility.REPORT_MEDIA_AUDIO.size();

                if (count >= Utility.MAX_NUMBER_OF_ATTACHMENTS) {
                    onCreateDialog(TOO_MUCH_MEDIA).show();
                } else {
                    // EDIT_MEDIA_DRAWER is passed both as the drawer's sequence extra and as the
                    // request code, so the chosen action comes back through that case of
                    // onActivityResult.
                    Intent openDrawer = new Intent(this, DrawerScreen.class);
                    openDrawer.putExtra("DrawerSequence", DrawerScreen.EDIT_MEDIA_DRAWER);
                    openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(openDrawer, DrawerScreen.EDIT_MEDIA_DRAWER);
                }
            } else if (v == mSaveForLater) {
                saveForLater();
            } else if (v == mDetailEditText) {
                param.put("EVENT", "DetailEditText");
                mDetailEditText.setFocusable(true);
            } else if (v == mEditLocation) {
                // The edit screen's result comes back under EDIT_ADDRESS with the IssueLat,
                // IssueLng and optional IssueAddress extras.
                Intent intent = new Intent(this, EditLocationScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("EditLocation", true);
                startActivityForResult(intent, EDIT_ADDRESS);
            }

        } catch (Exception e) {
            Utility.logError(CLASSNAME, "onClick", e, "");
        }

        super.onClick(v);
    }

    /**
     * Handles four request codes. Each case has its own try, so a malformed result only logs and
     * leaves the form as it was. Non-OK results change nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EDIT_ADDRESS:
                try {

                    if (resultCode == RESULT_OK) {
                        // A missing extra reads as 0.0, which becomes the string "0.0".
                        mIssue.Latitude = new Double(data.getDoubleExtra("IssueLat", 0.0))
                                .toString();
                        mIssue.Longitude = new Double(data.getDoubleExtra("IssueLng", 0.0))
                                .toString();

                        // An empty address, when the extra is absent, makes setAddressLabel start
                        // a reverse lookup for the new coordinates.
                        setAddressLabel(data.hasExtra("IssueAddress") ? data.getStringExtra("IssueAddress") : "");

                        setLocationLabel();

                    }
                }

                catch (Exception e) {
                    Utility.logError(CLASSNAME, "onActivityResult", e, "");
                }
                break;
             // The media kind is decided by substrings of the returned URI's path, checked in
             // order: "video", then "images", then "audio". A path matching none adds nothing. The
             // thumbnail id is the path's last segment read as a number; for a path ending in
             // /media/42 it is 42.
             case ATTACH_MEDIA:
                try {
                    if (resultCode == RESULT_OK) {
                        if (data.getData().getPath().contains("video")) {
                            long tmpThumbId = ContentUris.parseId(Uri.parse(data.getData().getPath()));

                            Utility.REPORT_MEDIA_VIDEOS.add(data.getData());
                            MediaThumbnail view = new MediaThumbnail(data.getData());

                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.outHeight = pixels;
                            opts.outWidth = pixels;

                            // A MICRO_KIND thumbnail from the media store, scaled by the view's
                            // layout params to pixels by pixels.
                            Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(),
                                    tmpThumbId, MediaStore.Video.Thumbnails.MICRO_KIND, opts);

                            view.setImageBitmap(thumbnail);
                            view.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));
                            view.setPadding(2, 2, 2, 2);
                            view.setScaleType(ImageView.ScaleType.FIT_START);
                            // Tapping a thumbnail remembers it and opens the drawer in remove
                            // mode; the answer comes back under REMOVE_MEDIA_DRAWER.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedMediaItem = (MediaThumbnail) v;
                                    Intent openDrawer = new Intent(ReportingScreen.this, DrawerScreen.class);
                                    openDrawer.putExtra("DrawerSequence", DrawerScreen.REMOVE_MEDIA_DRAWER);
                                    openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(openDrawer, DrawerScreen.REMOVE_MEDIA_DRAWER);
                                }
                            });
                            // The static list already holds the URI, but the instance snapshot is
                            // only refreshed by setMediaArrays in onResume.
                            mIssueMedia.addView(view);
                        } else if (data.getData().getPath().contains("images")) {
                            long tmpThumbId = ContentUris.parseId(Uri.parse(data.getData().getPath()));

                            Utility.REPORT_MEDIA_IMAGES.add(data.getData());
                            MediaThumbnail view = new MediaThumbnail(data.getData());

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.outHeight = pixels;
                            options.outWidth = pixels;

                            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), tmpThumbId,
                                    MediaStore.Images.Thumbnails.MICRO_KIND, options);

                            view.setImageBitmap(thumb);

                            view.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));
                            view.setPadding(2, 2, 2, 2);
                            view.setScaleType(ImageView.ScaleType.FIT_START);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedMediaItem = (MediaThumbnail) v;
                                    Intent openDrawer = new Intent(ReportingScreen.this, DrawerScreen.class);
                                    openDrawer.putExtra("DrawerSequence", DrawerScreen.REMOVE_MEDIA_DRAWER);
                                    openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(openDrawer, DrawerScreen.REMOVE_MEDIA_DRAWER);
                                }
                            });
                            mIssueMedia.addView(view);
                        } else if (data.getData().getPath().contains("audio")) {
                            // Audio has no picture, so a fixed icon stands in as the thumbnail.
                            Utility.REPORT_MEDIA_AUDIO.add(data.getData());
                            MediaThumbnail view = new MediaThumbnail(data.getData());
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ico_audioreport));
                            view.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));
                            view.setPadding(2, 2, 2, 2);
                            view.setScaleType(ImageView.ScaleType.FIT_START);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedMediaItem = (MediaThumbnail) v;
                                    Intent openDrawer = new Intent(ReportingScreen.this, DrawerScreen.class);
                                    openDrawer.putExtra("DrawerSequence", DrawerScreen.REMOVE_MEDIA_DRAWER);
                                    openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(openDrawer, DrawerScreen.REMOVE_MEDIA_DRAWER);
                                }
                            });
                            mIssueMedia.addView(view);
                        }
                    }
                } catch (Exception e) {
                    Utility.logError(CLASSNAME, "onActivityResult", e, "");
                }
                break;
            // The drawer reports the chosen action in the "Action" extra, with 0 when absent.
            // Every branch launches a source whose result returns under ATTACH_MEDIA.
            case DrawerScreen.EDIT_MEDIA_DRAWER:
                try {
                    if (resultCode == RESULT_OK) {
                        int action = data.getIntExtra("Action", 0);
                        switch (action) {

                            case DrawerScreen.CREATE_IMAGE:
                                captureImage();
                                break;

                            case DrawerScreen.CREATE_VIDEO:
                                captureVideo();
                                break;

                            case DrawerScreen.CREATE_AUDIO:
                                // Uses the platform's sound recorder; its content URI path is
                                // expected to contain "audio" for the ATTACH_MEDIA handler.
                                Intent audioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                                audioIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivityForResult(audioIntent, ATTACH_MEDIA);
                                break;

                            case DrawerScreen.SELECT_IMAGE:
                                // Gallery pickers are wrapped in a chooser. The picked URI's path
                                // must contain "images" or "video" to be accepted.
                                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                galleryIntent.setType("image/*");
                                startActivityForResult(Intent.createChooser(galleryIntent, "Choose Image"),
                                        ATTACH_MEDIA);
                                break;

                            case DrawerScreen.SELECT_VIDEO:
                                Intent galleryVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                galleryVideoIntent.setType("video/*");
                                startActivityForResult(Intent.createChooser(galleryVideoIntent, "Choose Video"),
                                        ATTACH_MEDIA);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Utility.logError(CLASSNAME, "onActivityResult", e, "");
                }
                break;
            // Acts on selectedMediaItem, set when the thumbnail was tapped.
            case DrawerScreen.REMOVE_MEDIA_DRAWER:
                try {
                    if (resultCode == RESULT_OK) {
                        int action = data.getIntExtra("Action", 0);
                        switch (action) {
                            case DrawerScreen.REMOVE_MEDIA:
                                // Check that Media List is > 1
                                if ((Utility.REPORT_MEDIA_AUDIO.size() + Utility.REPORT_MEDIA_VIDEOS.size() + Utility.REPORT_MEDIA_IMAGES
                                        .size()) == 1) {
                                    // With a total of exactly 1, nothing is removed. With 2 or
                                    // more, removal proceeds.
                                    onCreateDialog(NOT_ENOUGH_MEDIA).show();
                                } else {
                                    // The view is removed first, then its URI is removed from the
                                    // static list chosen by the same path substrings. The
                                    // per-instance snapshot is refreshed on the next onResume.
                                    mIssueMedia.removeView(selectedMediaItem);

                                    // Remove from list
                                    if (selectedMediaItem.getUri().getPath().contains("images")) {
                                        Utility.REPORT_MEDIA_IMAGES.remove(selectedMediaItem.getUri());
                                    } else if (selectedMediaItem.getUri().getPath().contains("video")) {
                                        Utility.REPORT_MEDIA_VIDEOS.remove(selectedMediaItem.getUri());
                                    } else if (selectedMediaItem.getUri().getPath().contains("audio")) {
                                        Utility.REPORT_MEDIA_AUDIO.remove(selectedMediaItem.getUri());
                                    }
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    Utility.logError(CLASSNAME, "onActivityResult", e, "");
                }
                break;
        }
    }

    /**
     * The setup order matters. Views must be found before setAuthorFields and the listeners use
     * them. mIssue must exist before the thumbnails, the lookups and the labels read its
     * coordinates. The placeholder spinner is set before doGetCustomer, whose onPostExecute
     * replaces it. Everything sits in one try, so a failure leaves a partly built screen and only
     * a log entry.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportingScreen.appInstance = new WeakReference<ReportingScreen>(this);
        
        try {
            scale = getResources().getDisplayMetrics().density;
            // 40 dp in pixels, rounded by adding 0.5 before truncating.
            pixels = (int) (40 * scale + 0.5f);

            Utility.logDebug(CLASSNAME, "onCreate", "starting reporting screen");

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.reportingscreen);

            mFirstName = (EditText) findViewById(R.id.userFirstName);

            mLastName = (EditText) findViewById(R.id.userLastName);

            mTelephone = (EditText) findViewById(R.id.userTelephone);

            mEmail = (EditText) findViewById(R.id.userEmail);

            mAdvisory = (TextView) findViewById(R.id.personalInfoAdvisory);
            mAdvisory.setVisibility(View.VISIBLE);

            // Must run after the four author EditTexts are found, since it sets their visibility
            // and hints.
            setAuthorFields();
            scrollview = (ScrollView) findViewById(R.id.scrollview);

            mCancelButton = (TextView) findViewById(R.id.cancelbutton);
            mSubmitReportButton = (TextView) findViewById(R.id.submitReportButton);
            mIssueSpinner = (Spinner) findViewById(R.id.IssueSpinner);
            mIssueMedia = (LinearLayout) findViewById(R.id.mediaThumbs);
            mAddMediaItem = (ImageView) findViewById(R.id.cameraImage);
            mDetailEditText = (EditText) findViewById(R.id.DetailEditText);

            mLocationAddress = (TextView) findViewById(R.id.addressText);
            mLocationCoordinates = (TextView) findViewById(R.id.addressLocation);
            mEditLocation = (Button) findViewById(R.id.editAddressButton);
            mEditLocation.setOnClickListener(this);

            mSaveForLater = (TextView) findViewById(R.id.saveForLater);
            mSaveForLater.setOnClickListener(this);

            mLandmark = (EditText) findViewById(R.id.landmark);

            mIssue = new IssueEntity();

            // Coordinates become strings such as "51.5". Missing extras give "0.0", and
            // Utility.locationIsInvalid decides later whether these count as a usable location.
            mIssue.Latitude = new Double(getIntent().getDoubleExtra("IssueLat", 0.0)).toString();
            mIssue.Longitude = new Double(getIntent().getDoubleExtra("IssueLng", 0.0)).toString();

            // Description and type are read only when IssueReportType is present. The type is
            // selected later, once setReportTypeDropDownList builds the list.
            if (getIntent().hasExtra("IssueReportType")) {
                mIssue.Description = getIntent().getStringExtra("IssueDescription");
                mIssue.ReportType = getIntent().getStringExtra("IssueReportType");
                mDetailEditText.setText(mIssue.Description);
            }

            // Kept in mIssue.Id and copied into the submitted report, so onPostExecute passes the
            // same Id to the pending-report delete.
            if (getIntent().hasExtra("PendingId")) {
                mIssue.Id = getIntent().getIntExtra("PendingId", 0);
            }

            if (getIntent().hasExtra("IssueLandmark")) {

                mIssue.Landmark = getIntent().getStringExtra("IssueLandmark");
                mLandmark.setText(mIssue.Landmark.trim());
            }

            // Thumbnails are built from the static lists, so attachments added before a rotation
            // reappear in the recreated instance.
            setMediaArrays();

            for (Uri uri : Utility.REPORT_MEDIA_IMAGES) {
                Utility.logDebug(CLASSNAME, "createThumbs",
                        "Image URI: " + uri.getPath() + " " + uri.getEncodedPath() + " " + uri.toString());

                // Reads the numeric id from the URI's last path segment and uses it to fetch the
                // media store thumbnail.
                long tmpThumbId = ContentUris.parseId(uri);

                MediaThumbnail view = new MediaThumbnail(uri);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.outHeight = pixels;
                options.outWidth = pixels;
                Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), tmpThumbId,
                        MediaStore.Images.Thumbnails.MICRO_KIND, options);

                view.setImageBitmap(thumb);

                view.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));
                view.setPadding(2, 2, 2, 2);
                view.setScaleType(ImageView.ScaleType.FIT_START);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedMediaItem = (MediaThumbnail) v;
                        Intent openDrawer = new Intent(ReportingScreen.this, DrawerScreen.class);
                        openDrawer.putExtra("DrawerSequence", DrawerScreen.REMOVE_MEDIA_DRAWER);
                        openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(openDrawer, DrawerScreen.REMOVE_MEDIA_DRAWER);
                    }
                });
                mIssueMedia.addView(view);
            }

            for (Uri uri : Utility.REPORT_MEDIA_VIDEOS) {
                Utility.logDebug(CLASSNAME, "createThumbs", "Image URI: " + uri);
                long tmpThumbId = ContentUris.parseId(uri);

                MediaThumbnail view = new MediaThumbnail(uri);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.outHeight = pixels;
                opts.outWidth = pixels;

                Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), tmpThumbId,
                        MediaStore.Video.Thumbnails.MICRO_KIND, opts);

                view.setImageBitmap(thumbnail);
                view.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));
                view.setPadding(2, 2, 2, 2);
                view.setScaleType(ImageView.ScaleType.FIT_START);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedMediaItem = (MediaThumbnail) v;
                        Intent openDrawer = new Intent(ReportingScreen.this, DrawerScreen.class);
                        openDrawer.putExtra("DrawerSequence", DrawerScreen.REMOVE_MEDIA_DRAWER);
                        openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(openDrawer, DrawerScreen.REMOVE_MEDIA_DRAWER);
                    }
                });
                mIssueMedia.addView(view);
            }

            // Audio entries get the fixed icon, as in onActivityResult.
            for (Uri uri : Utility.REPORT_MEDIA_AUDIO) {
                MediaThumbnail view = new MediaThumbnail(uri);

                view.setImageDrawable(getResources().getDrawable(R.drawable.ico_audioreport));
                view.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));
                view.setPadding(2, 2, 2, 2);
                view.setScaleType(ImageView.ScaleType.FIT_START);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedMediaItem = (MediaThumbnail) v;
                        Intent openDrawer = new Intent(ReportingScreen.this, DrawerScreen.class);
                        openDrawer.putExtra("DrawerSequence", DrawerScreen.REMOVE_MEDIA_DRAWER);
                        openDrawer.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(openDrawer, DrawerScreen.REMOVE_MEDIA_DRAWER);
                    }
                });
                mIssueMedia.addView(view);
            }

            // The spinner shows the disabled loading placeholder until the customer task finishes
            // and rebuilds it.
            getReportTypes();

            getCustomerTask = new doGetCustomer();
            getCustomerTask.execute();

            scrollview.scrollBy(0, 0);
            // Without an IssueAddress extra the label shows the loading text and a reverse lookup
            // starts if the location is valid.
            setAddressLabel(getIntent().hasExtra("IssueAddress") ? getIntent().getStringExtra("IssueAddress") : "");
            setLocationLabel();

            // Listeners are attached last, so no click can reach a handler before the fields it
            // reads are set.
            mCancelButton.setOnClickListener(this);
            mSubmitReportButton.setOnClickListener(this);
            mAddMediaItem.setOnClickListener(this);

            mCancelButton.setFocusable(true);

        } catch (Exception e) {
            Utility.logError(CLASSNAME, "onCreate", e, "");
        }
    }

    /**
     * The orientation listener is registered on every resume at UI rate. The attachment snapshot
     * is refreshed here because onActivityResult, which edits the static lists, is delivered
     * before onResume. setDirection uses whatever azimuth was stored last, which may predate this
     * registration.
     */
    protected void onResume() {
        Utility.logInfo(CLASSNAME, "onResume", "");
        try {
            super.onResume();
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_UI);

            // A submission dialog dismissed in onSaveInstanceState keeps its static reference, so
            // it is shown again here.
            if (mSendingReportDialog != null) {
                mSendingReportDialog.show();
            }
            setMediaArrays();
            setDirection();
        } 

        catch (Exception e) {
            Utility.logError(CLASSNAME, "OnResume", e, "OnResume");
        }

    }

    /**
     * Clearing the static lists when the form is finished makes the next report start with no
     * attachments. A form destroyed only to be recreated (a rotation) keeps them. sensorManager is set in
     * onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Utility.logInfo(CLASSNAME, "onDestroy", "Clearing Media Arrays...");
        if (isFinishing()) {
            Utility.REPORT_MEDIA_IMAGES.clear();
            Utility.REPORT_MEDIA_VIDEOS.clear();
            Utility.REPORT_MEDIA_AUDIO.clear();
        }

        // The per-instance snapshots are cleared whether or not the activity is finishing, unlike
        // the static lists above.
        mIssueMediaImages.clear();
        mIssueMediaVideo.clear();
        mIssueMediaAudio.clear();

        Utility.logInfo(CLASSNAME, "onDestroy", "Removing Sensor Listener...");
        // Pairs with the registration done in onResume.
        sensorManager.unregisterListener(orientationListener);
    }

    /**
     * Dismisses the submission dialog before state is saved but leaves the static field set.
     * onResume relies on that to bring the dialog back, while onPostExecute or onCancelled clears
     * it.
     */
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (mSendingReportDialog != null) {
                mSendingReportDialog.dismiss();
            }
        } catch (Exception e) {
            Utility.logError(CLASSNAME, "onSaveInstanceState", e, "");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * CameraScreen's result arrives under ATTACH_MEDIA, where the returned URI's path decides
     * whether it counts as an image.
     */
    public void captureImage() {
        try {
           Intent intent = new Intent(this, CameraScreen.class);
           startActivityForResult(intent, ATTACH_MEDIA);
        } catch (Exception e) {
            Utility.logError(CLASSNAME, "captureImage", e, "");
        }
    }

    /**
     * Same screen as captureImage, with RecordVideo set to true; the result also arrives under
     * ATTACH_MEDIA.
     */
    public void captureVideo() {
        try {
            Intent intent = new Intent(this, CameraScreen.class);
            intent.putExtra("RecordVideo", true);
            startActivityForResult(intent, ATTACH_MEDIA);
        } catch (Exception e) {
            Utility.logError(CLASSNAME, "captureImage", e, "");
        }
    }

    /**
     * Shows a single loading entry and disables the spinner, so nothing can be picked until
     * setReportTypeDropDownList installs the real list.
     */
    private void getReportTypes() {
        try {
            ArrayList<String> list = new ArrayList<String>();
            list.add(getResources().getString(R.string.label_issue_selector_loading));
            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    list);
            listAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

            mIssueSpinner.setAdapter(listAdapter);
            mIssueSpinner.setEnabled(false);

        } catch (Exception e) {
            Utility.logError(CLASSNAME, "", e, "");
        }
    }

    /**
     * Runs every check instead of stopping at the first, appending one message line per failure
     * and showing them together in one dialog. Hidden author fields are skipped. The email format
     * is checked only when the email is non-empty. Names, email and telephone are trimmed before
     * checking, while the description is compared as typed.
     */
    private Boolean reportIsValid() {
        Boolean isValid = true;

        String errorMessage = "";

        if (Utility.locationIsInvalid(mIssue.Latitude, mIssue.Longitude)) {
            errorMessage += getString(R.string.alert_missing_location) + "\n";
            isValid = false;
        }

        // Position 0 is the placeholder, so no real type is selected.
        if (mIssueSpinner.getSelectedItemPosition() == 0) {
            errorMessage += getString(R.string.alert_missing_report_type) + "\n";
            isValid = false;
        }

        if (mDetailEditText.getText().toString().equals("")) {
            errorMessage += getString(R.string.alert_missing_description) + "\n";
            isValid = false;
        }

        String firstName = mFirstName.getText().toString().trim();
        if (mFirstName.getVisibility() == View.VISIBLE && firstName.equals("")) {
            errorMessage += getString(R.string.alert_first_name_required) + "\n";
            isValid = false;
        }

        String lastName = mLastName.getText().toString().trim();
        if (mLastName.getVisibility() == View.VISIBLE && lastName.equals("")) {
            errorMessage += getString(R.string.alert_last_name_required) + "\n";
            isValid = false;
        }

        String email = mEmail.getText().toString().trim();
        if (mEmail.getVisibility() == View.VISIBLE) {
            if (email.equals("")) {
                errorMessage += getString(R.string.alert_email_required) + "\n";
                isValid = false;

            } else if (!Utility.authorEmailIsValid(email)) {
                errorMessage += getString(R.string.alert_email_invalid) + "\n";
                isValid = false;
            }
        }

        String telephone = mTelephone.getText().toString().trim();
        if (mTelephone.getVisibility() == View.VISIBLE && telephone.equals("")) {
            errorMessage += getString(R.string.alert_telephone_required) + "\n";
            isValid = false;
        }

        if (!isValid) {
            try {
                Dialog dialog = new AlertDialog.Builder(this).setMessage(errorMessage)
                        .setPositiveButton(getString(R.string.alert_button_ok), null).create();
                dialog.show();
            } catch (Exception e) {
                Utility.logError(CLASSNAME, "reportIsValid", e, "");
            }
        }

        return isValid;
    }

    /**
     * Only the email format is checked here, and only when the field is visible and non-empty;
     * every other field is saved as is. The pending copy is built like the submitted one. Its
     * media come from the instance snapshots in images, videos, audio order, and the activity
     * finishes afterwards.
     */
    private void saveForLater() {
        String email = mEmail.getText().toString().trim();
        if (mEmail.getVisibility() == View.VISIBLE) {
            if (!email.equals("")) {
                if (!Utility.authorEmailIsValid(email)) {
                   
                    try {
                        Dialog dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alert_email_invalid) + "\n")
                                .setPositiveButton(getString(R.string.alert_button_ok), null).create();
                        dialog.show();
                        // The return follows a successful show(). If building or showing the
                        // dialog throws, the error is logged and the save goes ahead.
                        return;
                    } catch (Exception e) {
                        Utility.logError(CLASSNAME, "reportIsValid", e, "");
                    }
                }

            }
        }

        Utility.logInfo(CLASSNAME, "saveForLater", "Saving Personal Data...");
        savePersonalData();

        // Both creation dates in this class use Utility.PARSE_DATE_FORMAT_PATTERN in UTC, so saved
        // and submitted reports share one format.
        SimpleDateFormat dateParsingFormat = new SimpleDateFormat(Utility.PARSE_DATE_FORMAT_PATTERN);
        dateParsingFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Utility.logInfo(CLASSNAME, "saveForLater", "Setting Report Values...");
        IssueEntity pendingIssue = new IssueEntity();

        pendingIssue.DateCreated = dateParsingFormat.format(new Date());
        // The spinner's current text is saved as the type, and Utility.REPORT_TYPES maps that text
        // to its id.
        pendingIssue.ReportType = mIssueSpinner.getSelectedItem().toString();
        pendingIssue.ReportTypeId = Utility.REPORT_TYPES.get(pendingIssue.ReportType);
        pendingIssue.Latitude = mIssue.Latitude;
        pendingIssue.Longitude = mIssue.Longitude;
        pendingIssue.Direction = mDirection;
        pendingIssue.Description = mDetailEditText.getText().toString();
        pendingIssue.Landmark = mLandmark.getText().toString().trim();

        // A blank landmark is stored as the unknown-address label, matching startSubmitReport.
        if (pendingIssue.Landmark == null || pendingIssue.Landmark.equalsIgnoreCase("")) {
            pendingIssue.Landmark = getResources().getString(R.string.label_report_address_unknown);
        }

        // Carries the PendingId the form was opened with, so the database call gets the same Id
        // back.
        if (getIntent().hasExtra("PendingId")) {
            pendingIssue.Id = getIntent().getIntExtra("PendingId", 0);
        }

        ArrayList<Uri> mediaItems = new ArrayList<Uri>();

        mediaItems.addAll(mIssueMediaImages);
        mediaItems.addAll(mIssueMediaVideo);
        mediaItems.addAll(mIssueMediaAudio);

        Utility.logInfo(CLASSNAME, "saveForLater", "mediaItems.size()=" + mediaItems.size());
        // The first media item becomes the issue's image.
        pendingIssue.Image = mediaItems.size() > 0 ? mediaItems.get(0).toString() : "";

        Utility.logInfo(CLASSNAME, "saveForLater", "Updating DB...");
        Utility.DATABASE.savePendingReport(pendingIssue, mediaItems);
        // Static flag for other screens; set before finish so it is in place when they resume.
        Utility.REPORT_SAVED = true;
        finish();
    }

    /**
     * Stores only the visible author fields, so hidden ones keep their stored values. Once a
     * non-empty value is stored, setAuthorFields hides that field the next time the form opens.
     * commit() writes synchronously before returning.
     */
    private void savePersonalData() {
        Utility.logInfo(CLASSNAME, "savePersonalData", "Checking Entered Values...");

        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String telephone = mTelephone.getText().toString().trim();

        SharedPreferences sp = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        if (mFirstName.getVisibility() == View.VISIBLE) {
            edit.putString("FirstName", firstName);
        }

        if (mLastName.getVisibility() == View.VISIBLE) {
            edit.putString("LastName", lastName);
        }

        if (mEmail.getVisibility() == View.VISIBLE) {
            edit.putString("Email", email);
        }

        if (mTelephone.getVisibility() == View.VISIBLE) {
            edit.putString("Telephone", telephone);
        }

        Utility.logInfo(CLASSNAME, "savePersonalData", "Committing Data...");
        edit.commit();
    }

    /**
     * Shows the loading text first. A non-empty address replaces it at once. An empty one with a
     * valid location starts doGetAddressFromLatLng, whose result comes back here as a non-empty
     * string, so the lookup does not repeat.
     */
    private void setAddressLabel(String address) {

        String addressLabel = getResources().getString(R.string.label_report_address);
        String addressLabelValue = getResources().getString(R.string.label_report_address_loading);

        mLocationAddress.setText(addressLabel + " " + addressLabelValue);

        if (address.length() > 0) {
            mLocationAddress.setText(addressLabel + " " + address);
        } else {
            if (!Utility.locationIsInvalid(mIssue.Latitude, mIssue.Longitude)) {
                addressLookupTask = new doGetAddressFromLatLng();
                // The static field is overwritten on each lookup; the previous task is not
                // cancelled.
                addressLookupTask.execute(mIssue.Latitude, mIssue.Longitude);
            }
        }
    }

    /**
     * Hides all four author fields, then shows each one whose stored value is blank after
     * trimming. Email and telephone appear only when Utility.REQUIRES_EMAIL or REQUIRES_TELEPHONE
     * is set.
     */
    private void setAuthorFields() {
        mFirstName.setVisibility(View.GONE);
        mFirstName.setHint(getResources().getString(R.string.hint_first_name));

        mLastName.setVisibility(View.GONE);
        mLastName.setHint(getResources().getString(R.string.hint_last_name));

        mEmail.setVisibility(View.GONE);
        mEmail.setHint(getResources().getString(R.string.hint_email_field));

        mTelephone.setVisibility(View.GONE);
        mTelephone.setHint(getResources().getString(R.string.hint_telephone));

        SharedPreferences sp = getSharedPreferences("UserPrefs", MODE_PRIVATE);

        String nameFirst = sp.getString("FirstName", "").trim();
        String nameLast = sp.getString("LastName", "").trim();
        String email = sp.getString("Email", "").trim();
        String telephone = sp.getString("Telephone", "").trim();

        if (nameFirst.equals("")) {
            mFirstName.setVisibility(View.VISIBLE);
        }

        if (nameLast.equals("")) {
            mLastName.setVisibility(View.VISIBLE);
        }

        if (Utility.REQUIRES_EMAIL && email.equals("")) {
            mEmail.setVisibility(View.VISIBLE);
        }

        if (Utility.REQUIRES_TELEPHONE && telephone.equals("")) {
            mTelephone.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Maps the stored azimuth onto eight 45-degree sectors starting at north. The cast applies
     * before the division, so this is integer division: 100.7 becomes 100, then 2, which is east;
     * 359 gives 7, northwest. 360 or more gives 8 and the don't-know label. Negative values down
     * to -44 give 0, north. If any call throws, mDirection keeps its previous value.
     */
    private void setDirection() {
        String dir = "";

        try {
            Utility.logInfo("Degree: ", "setDirection", "" + Utility.CURRENT_ORIENTATION);
            Utility.logInfo("Degree case: ", "setDirection", "" + (Utility.CURRENT_ORIENTATION / 45.0F));
            Resources resources = getResources();

            dir = resources.getString(R.string.select_direction_north);

            switch ((int) Utility.CURRENT_ORIENTATION / 45) {
                case 0:
                    dir = resources.getString(R.string.select_direction_north);
                    break;
                case 1:
                    dir = resources.getString(R.string.select_direction_northeast);
                    break;
                case 2:
                    dir = resources.getString(R.string.select_direction_east);
                    break;
                case 3:
                    dir = resources.getString(R.string.select_direction_southeast);
                    break;
                case 4:
                    dir = resources.getString(R.string.select_direction_south);
                    break;
                case 5:
                    dir = resources.getString(R.string.select_direction_southwest);
                    break;
                case 6:
                    dir = resources.getString(R.string.select_direction_west);
                    break;
                case 7:
                    dir = resources.getString(R.string.select_direction_northwest);
                    break;
                default:
                    dir = resources.getString(R.string.select_direction_dontknow);
                    break;
            }

            mDirection = dir;

        } catch (Exception e) {
            Utility.logError(CLASSNAME, "setDirection", e, "");
        }
    }

    /**
     * Writes the default value first, so any parse or format failure leaves that text showing. For
     * a valid location, each coordinate is rounded to at most five decimals and parsed back to a
     * Number for the resource pattern. For example, 40.7127753 becomes "40.71278" and then
     * 40.71278.
     */
    private void setLocationLabel() {
        String locationLabel = getResources().getString(R.string.label_report_location);
        String locationLabelPattern = getResources().getString(R.string.label_report_location_value);
        String locationLabelValue = getResources().getString(R.string.default_value_location);

        mLocationCoordinates.setText(locationLabel + " " + locationLabelValue);

        try {
            if (!Utility.locationIsInvalid(mIssue.Latitude, mIssue.Longitude)) {
                // The format and the parse below use the same default-locale symbols, so the round
                // trip still works where the decimal separator is a comma.
                DecimalFormat df = new DecimalFormat("###.#####");

                locationLabelValue = String.format(locationLabelPattern,
                        df.parse(df.format(Double.parseDouble(mIssue.Latitude))),
                        df.parse(df.format(Double.parseDouble(mIssue.Longitude))));
            }
        } catch (Exception e) {
            Utility.logError(CLASSNAME, "setLocationLabel", e, "");
        }

        mLocationCoordinates.setText(locationLabel + " " + locationLabelValue);
    }

    /**
     * Replaces each snapshot with a copy of the matching static list. The lists hold the same Uri
     * objects, but adding to or removing from one list leaves the other unchanged.
     */
    private void setMediaArrays() {
        mIssueMediaAudio.clear();
        mIssueMediaAudio.addAll(Utility.REPORT_MEDIA_AUDIO);

        mIssueMediaImages.clear();
        mIssueMediaImages.addAll(Utility.REPORT_MEDIA_IMAGES);

        mIssueMediaVideo.clear();
        mIssueMediaVideo.addAll(Utility.REPORT_MEDIA_VIDEOS);
    }

    /**
     * Shared by the submit button and the retry button of SUBMIT_NETWORK_ERROR. Nothing is sent
     * unless reportIsValid passes. Each call builds a new IssueEntity with the current UTC time
     * and the form's present values, then replaces the static task reference with a newly started
     * task.
     */
    private void startSubmitReport() {
        Utility.logInfo(CLASSNAME, "startSubmitReport", "");
        param.put("EVENT", "SubmitReportButton");
        try {

            if (reportIsValid()) {

                SimpleDateFormat dateParsingFormat = new SimpleDateFormat(Utility.PARSE_DATE_FORMAT_PATTERN);
                dateParsingFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                IssueEntity reportToServer = new IssueEntity();

                reportToServer.DateCreated = dateParsingFormat.format(new Date());
                reportToServer.ReportType = mIssueSpinner.getSelectedItem().toString();
                // The selected display text is the key into Utility.REPORT_TYPES.
                reportToServer.ReportTypeId = Utility.REPORT_TYPES.get(reportToServer.ReportType);
                reportToServer.Latitude = mIssue.Latitude;
                reportToServer.Longitude = mIssue.Longitude;
                reportToServer.Direction = mDirection;
                reportToServer.Description = mDetailEditText.getText().toString();
                reportToServer.Id = mIssue.Id;
                reportToServer.Landmark = mLandmark.getText().toString().trim();

                // A blank landmark becomes the unknown-address label before sending.
                if (reportToServer.Landmark == null || reportToServer.Landmark.equalsIgnoreCase("")) {
                    reportToServer.Landmark = getResources().getString(R.string.label_report_address_unknown);
                }

                if (submitReportAsyncTask != null) {
                    submitReportAsyncTask.cancel(true); // Cancel any previous submit tasks before calling this one.
                }

                // need to pass in newly constructed IssueEntity with new time
                submitReportAsyncTask = new doSubmitReport();
                submitReportAsyncTask.execute(reportToServer);
            }

        } catch (Exception e) {
            Utility.logError(CLASSNAME, "OnClick", e, "On Press of Submit Report Button");
        }
    }

    /**
     * With no report types loaded, the defaults are created and used. The list shown is the
     * placeholder followed by Utility.REPORT_TYPES_DISPLAY, so each real type sits one position
     * past its display index. Any failure is logged and leaves the loading placeholder in place.
     */
    private void setReportTypeDropDownList() {
        try {
            if (Utility.REPORT_TYPES.size() == 0) {
                Utility.createDefaultReportTypes(this);
                Utility.REPORT_TYPES = Utility.DEFAULT_REPORT_TYPES;
            }

            ArrayList<String> IssueTypeDropDown = new ArrayList<String>();
            ArrayList<String> reportTypes = Utility.REPORT_TYPES_DISPLAY;

            IssueTypeDropDown.add(getResources().getString(R.string.label_issue_selector));

            for (String rt : reportTypes) {
                IssueTypeDropDown.add(rt);
            }

            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, IssueTypeDropDown);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            mIssueSpinner.setAdapter(adapter);

            // Preselects a type passed in through IssueReportType. A match at display index 1 is
            // selected at position 2 because of the placeholder; no match falls back to position
            // 0.
            if (mIssue.ReportType != null && !mIssue.ReportType.equals("")) {
                int index = IssueTypeDropDown.indexOf(mIssue.ReportType);
                if (index > -1) {
                    mIssueSpinner.setSelection(index);
                } else {
                    mIssueSpinner.setSelection(0);
                }
            }

            // Enabled only now, after the real list is installed.
            mIssueSpinner.setEnabled(true);
            mIssueSpinner.requestFocus();

        } catch (Exception e) {
            Utility.logError(CLASSNAME, "createReportType", e, "");
        }
    }

    /**
     * An ImageView that keeps the content URI it was built for. The remove handler reads that URI
     * to decide which static list to delete from and which entry to remove.
     */
    private class MediaThumbnail extends ImageView {
        private Uri uri;

        public MediaThumbnail(Uri contentUri) {
            super(ReportingScreen.this);
            uri = contentUri;
        }

        /**
         * @return the uri
         */
        public Uri getUri() {
            return uri;
        }
    }



}
