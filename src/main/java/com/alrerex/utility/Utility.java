/*
 * Holds app-wide configuration and shared state in static fields. init loads these from Android
 * resources and the local database, and parseData later updates them from a server JSON reply.
 * Logging goes through logDelegate or logError, and both mask APP_KEY; logError also appends to a
 * crash log in an "alrerex" folder on external storage. File helpers create capture files in that
 * folder and record their paths in shared fields. Other helpers format dates, check emails,
 * locations and reports against stored user preferences, and copy the database out. init must run
 * first, because many fields stay null or empty until it does.
 */
package com.alrerex.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.syvonor.R;
import com.alrerex.database.DatabaseHelper;
import com.alrerex.entity.IssueEntity;
import com.alrerex.entity.NewsFeedEntity;
import com.alrerex.entity.ReportType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so a value set by one caller is seen by every other caller in the
 * process.
 */
public class Utility {

    /**
     * Name of the SharedPreferences file from which isMissingUserInfo and isNewAuthor read the
     * FirstName, LastName, Telephone and Email entries.
     */
    public static final String USER_PREFS_NAME = "UserPrefs";


    public static IssueEntity REPORT_DETAILS = null;

    public static String APP_NAME = null;
    public static String APP_VERSION = null;
    public static ArrayList<Uri> REPORT_MEDIA_VIDEOS;
    public static String MAX_RECORDS;
    public static int IMAGE_MAX_DIMENSION;
    public static String APP_TIMEZONE;
    public static String APP_KEY;
    public static String APP_HTTP_USER_AGENT;
    public static int MAX_NUMBER_OF_ATTACHMENTS;
    public static String DISPLAY_DATE_FORMAT_PATTERN;
    public static String PARSE_DATE_FORMAT_PATTERN;
    public static final String EMAIL_MATCHING_PATTERN = "(?i)^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
    public static final int REQUEST_CAMERA = 1;
    public static String NEWS_FEED_URL = null;

    public static String CURRENT_SCREEN_NAME; // MyReports, MyCity
    public static String CURRENT_VIEW_MYREPORTS;
    public static String CURRENT_VIEW_MYCITY;
    // REPORTING STATUS
    public static boolean IS_AVAILABLE_GPS;
    public static boolean IS_AVAILABLE_INTERNET;
    // MAP VIEW
    public static double CURRENT_LOCATION_LAT;
    public static double CURRENT_LOCATION_LNG;
    public static double REPORT_SUBMITTED_LAT;
    public static double REPORT_SUBMITTED_LNG;
    public static float CURRENT_ORIENTATION;
    private static final String CLASSNAME = "Utility";
    public static String EMERGENCY_NUMBER;
    public static String LOCALE;
    public static String GEOCODER_VENDOR_NAME;
    public static String GEOCODER_EMPTY_VALUE;
    public static double MAP_ZOOM_LEVEL_CLOSE;
    public static double MAP_ZOOM_LEVEL_FAROUT;
    public static double MAP_ZOOM_LEVEL_MAX_MAPVIEW;
    public static double MAP_ZOOM_LEVEL_MAX_MAPVIEW_BUFFER;
    public static boolean MAP_ZOOM_LEVEL_MAX_MAPVIEW_IGNORE;
    public static boolean REPORT_SAVED = false;
    /**
     * Starts true. parseData sets it to the negation of the customer's ReportIsOutOfBounds value.
     */
    public static boolean REPORT_SAVED_INBOUNDS = true;
    public static int NEWS_FEED_POSITION = 0;
    public static int LINK_POSITION = 0;

    /**
     * init fills this from two parallel string arrays, pairing entries by index.
     */
    public static HashMap<String, String> LOCALES;
    /**
     * Holds display texts in response order. parseData, createDefaultReportTypes and the failure
     * paths each replace this list with a new one instead of clearing it, so a reference held
     * elsewhere keeps the old contents.
     */
    public static ArrayList<String> REPORT_TYPES_DISPLAY;
    /**
     * Maps each report type's display text to its id. parseData rebuilds it, and init and every
     * failure path in customer loading reset it to empty.
     */
    public static HashMap<String, String> REPORT_TYPES;
    public static ArrayList<IssueEntity> PENDING_REPORTS;
    public static ArrayList<IssueEntity> REPORTS_MY_CITY;
    public static ArrayList<IssueEntity> REPORTS_MY_REPORTS;
    /**
     * Absolute path of the current image capture file. setImageCapturePath and
     * createImageFileAndGetPath write it only when the folder is writable; otherwise it keeps its
     * previous value, which is null before the first success.
     */
    public static String CAPTURE_IMAGE_FILENAME = null;
    public static String CAPTURE_VIDEO_FILENAME = null;
    public static boolean REQUIRES_EMAIL;
    public static boolean REQUIRES_TELEPHONE;
    public static boolean SHOW_VOTES;
    public static boolean SHOW_ENTER_ADDRESS;
    public static boolean REPORT_SUBMITTED = false;
    public static ArrayList<Uri> REPORT_MEDIA_IMAGES;
    public static ArrayList<Uri> REPORT_MEDIA_AUDIO;
    public static ArrayList<NewsFeedEntity> LOCAL_NEWS_FEED_LIST;

    /**
     * Created by init, which then reads both the my-reports list and the pending reports list from
     * it.
     */
    public static DatabaseHelper DATABASE = null;

    public static int TAB_INDEX_NEWS;
    public static int TAB_INDEX_MY_CITY;
    public static int TAB_INDEX_NEW_REPORT;
    public static int TAB_INDEX_MY_REPORTS;
    public static int TAB_INDEX_ABOUT;
    public static int TAB_INDEX_SETTINGS;

    public static Date DATE_TIME_LAST_GPS_CHECK;
    public static Date DATE_TIME_LAST_GET_MY_CITY;
    public static Date DATE_TIME_LAST_GET_MY_REPORTS;

    /**
     * Stays null until createDefaultReportTypes runs, because init does not set it.
     */
    public static HashMap<String, String> DEFAULT_REPORT_TYPES;

    /**
     * Created when the class loads, unlike the other collections, which stay null until init runs.
     */
    public static ArrayList<String> LINK_URLS = new ArrayList<String>();

    public static String URL_GETCUSTOMER = null;
    public static String URL_GETREPORTSBYEXTENT = null;
    public static String URL_GETREPORTSBYLATLNG = null;
    public static String URL_GETREPORTSBYADDRESS = null;
    public static String URL_GETREPORTSBYDEVICEID = null;
    public static String URL_GETREPORT = null;
    public static String URL_CREATETHREEONEONE = null;
    public static String URL_CREATETHREEONEONEVOTE = null;
    public static String URL_CREATEREPORTMEDIA = null;
    public static String URL_GETADDRESSBYLATLNG = null;
    public static String URL_GETLATLNGBYADDRESS = null;
    public static String URL_CREATEMOBILEDEVICE = null;
    public static String URL_GETREPORTSBYAUTHORID = null;

    public static boolean SHOW_REPORT_ID;
    public static boolean USES_AUTHOR_ID;
    public static boolean DEBUG_MODE;
    /**
     * Tag for every logcat line written through logError and logDelegate.
     */
    public static String APP_LOG_TAG = "AlreRex";

    public static String VIEW_STATE_MY_REPORTS;

    // Initializes the system
    public static void init(Context context) {

         
        // Nothing in init catches exceptions. A missing resource throws
        // Resources.NotFoundException, and a non-numeric value throws NumberFormatException in the
        // parse calls below.
        Resources resources = context.getResources();

        APP_NAME = resources.getString(R.string.app_name);
        APP_VERSION = resources.getString(R.string.app_version);
        // APP_KEY must be set before the first log call, which happens inside setImageCapturePath.
        // Every logged message passes through removeAuthKeyFromString, which searches for this
        // value.
        APP_KEY = resources.getString(R.string.app_key);
        APP_HTTP_USER_AGENT = resources.getString(R.string.app_http_user_agent);
        APP_TIMEZONE = resources.getString(R.string.app_timezone);

        setImageCapturePath();

        DISPLAY_DATE_FORMAT_PATTERN = resources.getString(R.string.display_date_format_pattern);

        // Calling init again resets location, screen names, availability flags and lists to these
        // starting values, and drops anything gathered since the earlier call.
        CURRENT_LOCATION_LAT = 0;
        CURRENT_LOCATION_LNG = 0;
        CURRENT_SCREEN_NAME = "MyCity";
        CURRENT_VIEW_MYREPORTS = "Map";
        CURRENT_VIEW_MYCITY = "Map";

        DATE_TIME_LAST_GPS_CHECK = new Date(1974, 5, 20);
        DATE_TIME_LAST_GET_MY_CITY = new Date(1974, 5, 20);
        DATE_TIME_LAST_GET_MY_REPORTS = new Date(1974, 5, 20);

        IMAGE_MAX_DIMENSION = Integer.parseInt(resources.getString(R.string.app_image_max_dimension));

        IS_AVAILABLE_GPS = false;
        IS_AVAILABLE_INTERNET = false;

        GEOCODER_EMPTY_VALUE = resources.getString(R.string.label_report_address_unknown);
        GEOCODER_VENDOR_NAME = resources.getString(R.string.geocoder_vendor_name);

        LOCALE = "en";
        LOCALES = new HashMap<String, String>();

        // Zoom levels are stored as strings and parsed here. Boolean.parseBoolean returns true
        // only for "true" in any letter case; any other text gives false.
        MAP_ZOOM_LEVEL_CLOSE = Double.parseDouble(resources.getString(R.string.map_zoom_level_close));
        MAP_ZOOM_LEVEL_FAROUT = Double.parseDouble(resources.getString(R.string.map_zoom_level_farout));
        MAP_ZOOM_LEVEL_MAX_MAPVIEW = Double.parseDouble(resources.getString(R.string.map_zoom_level_max_mapview));
        MAP_ZOOM_LEVEL_MAX_MAPVIEW_BUFFER = Double.parseDouble(resources.getString(R.string.map_zoom_level_max_mapview_buffer));
        MAP_ZOOM_LEVEL_MAX_MAPVIEW_IGNORE = Boolean.parseBoolean(resources.getString(R.string.map_zoom_level_max_mapview_ignore));

        MAX_NUMBER_OF_ATTACHMENTS = Integer.parseInt(resources.getString(R.string.max_number_of_attachments));
        MAX_RECORDS = resources.getString(R.string.max_records);
        PARSE_DATE_FORMAT_PATTERN = resources.getString(R.string.parse_date_format_pattern);
        REPORTS_MY_CITY = new ArrayList<IssueEntity>();

        REPORT_TYPES = new HashMap<String, String>();
        REPORT_TYPES_DISPLAY = new ArrayList<String>();
        VIEW_STATE_MY_REPORTS = "Map";

        // Load Locales
        String[] localesKeys = resources.getStringArray(R.array.locales_keys);
        String[] localesValues = resources.getStringArray(R.array.locales_values);
        // The loop runs over the keys array, so the values array must be at least as long. Extra
        // values are ignored, and a repeated key keeps its last value.
        for (int i = 0; i < localesKeys.length; i++) {
            Utility.LOCALES.put(localesKeys[i], localesValues[i]);
        }

        URL_GETCUSTOMER = resources.getString(R.string.url_getcustomer);
        URL_GETREPORTSBYEXTENT = resources.getString(R.string.url_getreportsbyextent);
        URL_GETREPORTSBYLATLNG = resources.getString(R.string.url_getreportsbylatlng);
        URL_GETREPORTSBYADDRESS = resources.getString(R.string.url_getreportsbyaddress);
        URL_GETREPORTSBYDEVICEID = resources.getString(R.string.url_getreportsbydeviceid);
        URL_GETREPORT = resources.getString(R.string.url_getreport);
        URL_CREATETHREEONEONE = resources.getString(R.string.url_createthreeoneone);
        URL_CREATETHREEONEONEVOTE = resources.getString(R.string.url_createthreeoneonevote);
        URL_GETADDRESSBYLATLNG = resources.getString(R.string.url_getaddressbylatlng);
        URL_GETLATLNGBYADDRESS = resources.getString(R.string.url_getlatlngbyaddress);
        URL_CREATEMOBILEDEVICE = resources.getString(R.string.url_createmobiledevice);
        URL_CREATEREPORTMEDIA = resources.getString(R.string.url_createreportmedia);
        URL_GETREPORTSBYAUTHORID = resources.getString(R.string.url_getreportsbyauthorid);

        REPORT_MEDIA_IMAGES = new ArrayList<Uri>();
        REPORT_MEDIA_VIDEOS = new ArrayList<Uri>();
        REPORT_MEDIA_AUDIO = new ArrayList<Uri>();
        LOCAL_NEWS_FEED_LIST = new ArrayList<NewsFeedEntity>();

        // The helper must exist before the two reads below. Both lists are replaced with what the
        // database holds at this moment.
        DATABASE = new DatabaseHelper(context);
        REPORTS_MY_REPORTS = DATABASE.getAllMyReports();

        PENDING_REPORTS = DATABASE.getAllPendingReports();

        REQUIRES_EMAIL = resources.getBoolean(R.bool.requires_email);
        REQUIRES_TELEPHONE = resources.getBoolean(R.bool.requires_telephone);
        SHOW_VOTES = resources.getBoolean(R.bool.show_report_vote_icon);
        SHOW_ENTER_ADDRESS = resources.getBoolean(R.bool.show_enter_address);

        DEBUG_MODE = resources.getBoolean(R.bool.debug_mode);
        SHOW_REPORT_ID = resources.getBoolean(R.bool.show_report_id);
        USES_AUTHOR_ID = resources.getBoolean(R.bool.uses_author_id);

    }

    /**
     * Builds one message from the class, method, exception text and masked message. It sends the
     * message to logcat at error level, then appends it to crashlog.txt in the alrerex folder. A
     * null exception leaves the exception part empty and skips the stack trace. Each file step
     * catches its own exception.
     */
    public static void logError (String classname, String methodname, Exception exception, String message){
        String error = "";
        if (exception != null){
            error = exception.toString();
        }

        String error_msg =  "Classname: " + classname + "\n\t" + "Method: " + methodname + "\n\t" + "Exception: " + error + "\n\t" + "Message: " + removeAuthKeyFromString(message);
        if (exception != null){
            exception.printStackTrace();
        }
        try {
            Log.e(Utility.APP_LOG_TAG, error_msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // write error to file
        File sdCardDir = Environment.getExternalStorageDirectory();
        // mkdir creates only the last folder level, and its result is not checked; the canWrite
        // test below is what decides whether a file is used.
        File directory = new File(sdCardDir.getAbsolutePath() + "/alrerex");

        if (!directory.exists()) {
          directory.mkdir();
        }

        File file = null;
        // When the folder can't be written, file stays null and the FileWriter below throws. The
        // catch absorbs that, so the message reaches only logcat.
        if (directory.canWrite()) {
            file = new File(directory, "crashlog.txt");
            if (!file.exists()){
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        try {
            // The file is opened in append mode, so entries from earlier calls are kept.
            BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
            out.append(error_msg);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the four wrappers passes its own severity literal to logDelegate, which picks the
     * matching Log level.
     */
    public static void logWarning(String classname, String methodname, String message){
        logDelegate("WARNING", classname, methodname, message);
    }

    public static void logInfo(String classname, String methodname, String message){
        logDelegate("INFO", classname, methodname, message);
    }

    public static void logDebug(String classname, String methodname, String message){
        logDelegate("DEBUG", classname, methodname, message);
    }

    public static void logVerbose(String classname, String methodname, String message){
        logDelegate("VERBOSE", classname, methodname, message);
    }

    /**
     * Formats the class, method and masked message into one tab-separated line and writes it at
     * the Log level matching severity. Severity is compared by reference, which matches the
     * literals passed by the four wrappers; any other value writes nothing. A failure while
     * logging is handed to logError.
     */
    public static void logDelegate(String severity, String classname, String methodname, String message){
        String msg = String.format("Class: %1s\t\t\tMethod: %2s\t\t\tMessage: %3s", classname, methodname, removeAuthKeyFromString(message));
        try{
            if (severity == "WARNING"){
                Log.w(Utility.APP_LOG_TAG, msg);
            } else if (severity == "INFO"){
                Log.i(Utility.APP_LOG_TAG, msg);
            } else if (severity == "DEBUG"){
                Log.d(Utility.APP_LOG_TAG, msg);
            } else if (severity == "VERBOSE"){
                Log.v(Utility.APP_LOG_TAG, msg);
            }
        } catch (Exception e){
            Utility.logError(Utility.CLASSNAME, "logDelegate", e, "");
        }
    }

    /**
     * Replaces every occurrence of APP_KEY in the input with "[HIDDEN]". For example, with a key
     * of "k1", "id=k1&x=k1" becomes "id=[HIDDEN]&x=[HIDDEN]". A null input throws inside the try,
     * is logged, and yields an empty string.
     */
    private static String removeAuthKeyFromString(String input){
        String output = "";

        try {
            output = input.replace(Utility.APP_KEY, "[HIDDEN]");
        } catch (Exception e) {
            logError(Utility.CLASSNAME, "logDelegate", e, "");
        }

        return output;
    }

    // Returns an unique identifier for the device
    public static String getDeviceUniqueID(Context context) {
        // Returns whatever TelephonyManager.getDeviceId gives, which can be null. isSimulator
        // treats null as a simulator.
        TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );

        String uniqueID = "";
        uniqueID = telephonymanager.getDeviceId();
        return (uniqueID);

    }

    // Returns the model of the device
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    // Returns the version of the device
    public static Build.VERSION getDeviceVersion (){
        // Build.VERSION holds its data in static fields, so the returned instance carries no state
        // of its own; callers read fields such as SDK_INT through it.
        return new Build.VERSION();
    }

    // Return if the app is running on a simulator
    public static boolean isSimulator(Activity activity) {
        // Asks for the id twice. A null id counts as a simulator; otherwise an id containing six
        // zeros in a row counts. So "000000000000000" gives true and "A1B2C3" gives false.
        return getDeviceUniqueID(activity) != null ? getDeviceUniqueID(activity).contains("000000") : true;
    }

    /**
     * Makes sure the fixed files capturedimg.jpg and capturedvideo.mp4 exist in the alrerex
     * folder, and stores their absolute paths. When the folder can't be written, neither path
     * field changes. If creating a file fails, the failure is logged and the path is stored
     * anyway.
     */
    public static void setImageCapturePath(){
        File sdCardDir = Environment.getExternalStorageDirectory();
        File directory = new File(sdCardDir.getAbsolutePath() + "/alrerex");

        if (!directory.exists()) {
          directory.mkdir();
        }

        File file = null;
        if (directory.canWrite()) {
            file = new File(directory, "capturedimg.jpg");
            if (!file.exists()){
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    Utility.logError(CLASSNAME, "", e, "");;
                }
            }
            Utility.CAPTURE_IMAGE_FILENAME = file.getAbsolutePath();

            File videoFile = new File(directory, "capturedvideo.mp4");
            if (!videoFile.exists()){
                try {
                    videoFile.createNewFile();
                } catch (Exception e) {
                    Utility.logError(CLASSNAME, "", e, "");
                }
            }
            Utility.CAPTURE_VIDEO_FILENAME = videoFile.getAbsolutePath();
        }
        Utility.logDebug(Utility.CLASSNAME, "onCreate", "Capture path: " + Utility.CAPTURE_IMAGE_FILENAME);
    }

    /**
     * Parses with the default locale's medium date style. Text in any other form, or null, fails,
     * is logged and gives null.
     */
    public static Date getDate(String date) {
        DateFormat df = DateFormat.getDateInstance();
        Date outputDate = null;
        try {
            outputDate = df.parse(date);
        } catch (Exception e) {
            logError (CLASSNAME,"",e,"");
        }
        return outputDate;
    }

    /**
     * Parses the same way as getDate, then writes the result as two-digit month, two-digit day and
     * four-digit year, separated by slashes. Returns null when parsing fails.
     */
    public static String getFormattedDate(String date) {
        DateFormat df = DateFormat.getDateInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date outputDate = null;
        String strDate = null;
        try {
            outputDate = df.parse(date);
            strDate = sdf.format(outputDate);
        } catch (Exception e) {
            logError (CLASSNAME,"", e, "");
        }
        return strDate;
    }

    /**
     * Escapes every "&" that does not already start one of the entities TextUtils.htmlEncode
     * writes (&amp; &lt; &gt; &quot; &#39;), so text escaped as it went into the document is not
     * escaped twice. Example: "a & b &amp; c" becomes "a &amp; b &amp; c". A null input is
     * returned as null after logging.
     */
    public static String cleanXmlForUtf8(String xml) {
        try {
            xml = xml.replaceAll("&(?!(amp|lt|gt|quot|#39);)", "&amp;");
        } catch (Exception e) {
            logError(CLASSNAME,"", e, "");
        }
        return(xml);
    }

    /**
     * Reads the input with PARSE_DATE_FORMAT_PATTERN as UTC, then writes it back with the same
     * pattern in the device's default time zone. With a pattern holding hours and minutes, 10:00
     * in UTC becomes 12:00 on a device two hours ahead of UTC. On any failure, including a pattern
     * not yet set by init, the input is returned unchanged.
     */
    public static String convertUtcDateToLocal(String dateUtc){
        String dateOutput = dateUtc;

        // parse UTC date
        SimpleDateFormat sdfInput = null;
        Date dateInput = null;
        try {
            sdfInput = new SimpleDateFormat(PARSE_DATE_FORMAT_PATTERN);
            sdfInput.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateInput = sdfInput.parse(dateUtc);

            // format date to local time
            try {
                // Calendar.getInstance uses the default time zone, so the output follows the
                // device setting at the time of the call.
                Calendar cal = Calendar.getInstance();
                sdfInput = new SimpleDateFormat(PARSE_DATE_FORMAT_PATTERN);
                sdfInput.setTimeZone(cal.getTimeZone());
                dateOutput = sdfInput.format(dateInput);
            } catch (Exception e) {
                logError(Utility.CLASSNAME, "convertUtcDateToLocal", e, "");
            }
        } catch (Exception e) {
            logError(Utility.CLASSNAME, "convertUtcDateToLocal", e, "");
        }

        return dateOutput;
    }

    public static String createImageFileAndGetPath (){
        // Returns the absolute path of an image-<timestamp>.jpg file in the alrerex folder, and
        // records that path in CAPTURE_IMAGE_FILENAME when the folder is writable.
        File sdCardDir = Environment.getExternalStorageDirectory();
        File directory = new File(sdCardDir.getAbsolutePath() + "/alrerex");

        if (!directory.exists()) {
          directory.mkdir();
        }

        // Names carry only second resolution, so two captures within the same second share a
        // file. An existing file is reused rather than recreated. When the directory can't be
        // written, the path is still returned but no file is made there, so callers find it
        // missing.
        File file = new File(directory, "image-"+ getCurrentTimestamp() +".jpg");
        if (directory.canWrite()) {
            if (!file.exists()){
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    Utility.logError(CLASSNAME, "", e, "");;
                }
            }
            Utility.CAPTURE_IMAGE_FILENAME = file.getAbsolutePath();
        }

        Log.d("createImageFileAndGetPath", "FILE ABSOLUTE PATH IS:"+file.getAbsolutePath());

        return file.getAbsolutePath();
    }

    /**
     * Appends year, month, day, hour, minute and second as plain decimal numbers, with no padding
     * or separators. Calendar.MONTH counts from zero, so January adds "0". For example, hour 9,
     * minute 5 and second 7 append "957".
     */
    public static String getCurrentTimestamp() {
        final Calendar calendar = Calendar.getInstance();
        String timestamp = "";
        timestamp += calendar.get(Calendar.YEAR);
        timestamp += calendar.get(Calendar.MONTH);
        timestamp += calendar.get(Calendar.DAY_OF_MONTH);
        timestamp += calendar.get(Calendar.HOUR_OF_DAY);
        timestamp += calendar.get(Calendar.MINUTE);
        timestamp += calendar.get(Calendar.SECOND);
        return timestamp;
    }

    /**
     * Follows the same steps as createImageFileAndGetPath for a video-<timestamp>.mp4 file and
     * records the path in CAPTURE_VIDEO_FILENAME. Two calls within one second return the same
     * path, and an existing file is reused.
     */
    public static String createVideoFileAndGetPath (){
        File sdCardDir = Environment.getExternalStorageDirectory();
        File directory = new File(sdCardDir.getAbsolutePath() + "/alrerex");

        if (!directory.exists()) {
            directory.mkdir();
        }

        // When the directory can't be written, the path is still returned but no file is made
        // there.
        File file = new File(directory, "video-"+ getCurrentTimestamp() +".mp4");
        if (directory.canWrite()) {
            if (!file.exists()){
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    Utility.logError(Utility.CLASSNAME, "", e, "");
                }
            }
            Utility.CAPTURE_VIDEO_FILENAME = file.getAbsolutePath();
        }

        Log.d("createVideoFileAndGetPath","FILE ABSOLUTE PATH IS:"+file.getAbsolutePath());

        return file.getAbsolutePath();
    }

    /**
     * Shortens the text to fit avail pixels, ending it with an ellipsis. Width is measured by a
     * fresh TextPaint at its default text size, so the cut point fits a view only if the view uses
     * that size. Null or empty input gives an empty string.
     */
    public static String ellipsize(String inputString,Context context, float avail) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        String elipsisedString = "";

        if(!TextUtils.isEmpty(inputString)) {
            elipsisedString = TextUtils.ellipsize(inputString, textPaint,
            avail, TextUtils.TruncateAt.END, false, null).toString();
        }
        return elipsisedString;
    }

    // Returns false if the device is an emulator.
    public static boolean isDevice(){
        // True only when the model is not "sdk", the product is not "sdk" and the device is not
        // "generic"; any one match gives false.
        return  (!"sdk".equals(Build.MODEL) && !"sdk".equals(Build.PRODUCT) && !"generic".equals(Build.DEVICE));
    }

    /**
     * Sends the latitude, longitude, locale and device id through HTTPCalls.getCustomer and passes
     * the reply to parseData. Any failure here, including a null location, resets both report type
     * collections to empty.
     */
    public static void getCustomerInfo(Location loc, String locale, Activity activity) {
        Utility.logDebug(Utility.CLASSNAME, "getCustomerInfo", "");

        try {
            Utility.logDebug(Utility.CLASSNAME, "getCustomerInfo", "updating...");
            String response = HTTPCalls.getCustomer(Double.toString(loc.getLatitude()), Double.toString(loc.getLongitude()), locale, Utility.getDeviceUniqueID(activity));
            Utility.logInfo(Utility.CLASSNAME, "getCustomerInfo", "HTTP response = " + response);
            parseData(response, activity);
        } catch (Exception e) {
            logError (CLASSNAME,"onCreate",e,"");
            REPORT_TYPES_DISPLAY = new ArrayList<String>();
            REPORT_TYPES = new HashMap<String, String>();
        }
    }

    /**
     * Expects a JSON object whose CsResponse member holds a Customer object; without Customer,
     * nothing changes. From Customer it sets, in order, the news feed URL, the in-bounds flag, the
     * emergency number and both report type collections. If a later key is missing, fields set
     * before it keep their new values, while both report type collections are reset to empty.
     */
    public static void parseData(String data, Context context) {
        try {
            Utility.logDebug(Utility.CLASSNAME, "parseData", data);

            JSONObject jsonData = new JSONObject(data);
            // CsResponse is turned into text and parsed again. This works whether the member is a
            // nested object or a string that contains JSON.
            JSONObject csResponse = new JSONObject(jsonData.get("CsResponse").toString());

            if (csResponse.has("Customer")) {
                JSONObject customer = (JSONObject) csResponse.get("Customer");

                Utility.NEWS_FEED_URL = customer.getString("NewsFeedUrl");

                Utility.logDebug(Utility.CLASSNAME, "parseData", "NEWS_FEED_URL = " + Utility.NEWS_FEED_URL);


                // The value is parsed from its text, so both a JSON boolean true and the string
                // "true" mean out of bounds, and the field stores the opposite.
                Utility.REPORT_SAVED_INBOUNDS = !(Boolean.parseBoolean(customer.get("ReportIsOutOfBounds").toString()));
                Utility.logDebug(Utility.CLASSNAME, "parseData", "REPORT_SAVED_INBOUNDS = " + Utility.REPORT_SAVED_INBOUNDS);

                Utility.EMERGENCY_NUMBER = customer.get("AppEmergencyNo").toString();
                Utility.logDebug(Utility.CLASSNAME, "parseData", "AppEmergencyNo = " + Utility.EMERGENCY_NUMBER);

                // The types must sit under ReportTypes.ReportType as an array. A single object
                // there makes getJSONArray throw, which sends control to the catch.
                JSONArray reporttype = customer.getJSONObject("ReportTypes").getJSONArray("ReportType");
                int reporttype_size = reporttype.length();

                Utility.REPORT_TYPES_DISPLAY = new ArrayList<String>();
                for (int j = 0; j < reporttype_size; j++) {
                    JSONObject reportTypeJson = reporttype.getJSONObject(j);
                    Utility.REPORT_TYPES_DISPLAY.add(reportTypeJson.getString("#text"));
                }

                Utility.REPORT_TYPES = new HashMap<String, String>();
                // A second pass fills the name-to-id map. When two types share a name, the later
                // id wins, while the display list keeps both entries.
                for (int k = 0; k < reporttype_size; k++) {
                    JSONObject reportTypeJson = reporttype.getJSONObject(k);

                    ReportType rt = new ReportType();
                    rt.name = reportTypeJson.getString("#text");
                    rt.id = reportTypeJson.getString("@ReportTypeId");

                    Utility.REPORT_TYPES.put(rt.name, rt.id);
                }
            }
        } catch (Exception e){
            logError("Utility", "parseData", e, "");
            REPORT_TYPES_DISPLAY = new ArrayList<String>();
            REPORT_TYPES = new HashMap<String, String>();
        }
    }

    public static boolean authorEmailIsValid(String email) {

        // Because the pattern is anchored at both ends, find succeeds only when the whole string
        // matches.
        Matcher m = Pattern.compile(Utility.EMAIL_MATCHING_PATTERN).matcher(email);
        return m.find();
    }

    public static boolean isMissingUserInfo(Context context) {

        // First and last names are always required; telephone and email are required only when
        // init has set their REQUIRES flags. A missing key reads as empty, and a value made only
        // of spaces counts as missing.
        SharedPreferences userPrefsNew = context.getSharedPreferences(Utility.USER_PREFS_NAME, Context.MODE_PRIVATE);

        return userPrefsNew.getString("FirstName", "").trim().equals("") ||
        userPrefsNew.getString("LastName", "").trim().equals("") ||
        (Utility.REQUIRES_TELEPHONE == true && userPrefsNew.getString("Telephone", "").trim().equals("")) ||
        (Utility.REQUIRES_EMAIL == true && userPrefsNew.getString("Email", "").trim().equals(""));

    }

    public static boolean isNewAuthor(Context context, String author_first_name, String author_last_name, String author_email) {

        // Comparisons are exact and case-sensitive, and the telephone is not compared. Missing
        // stored values read as empty, so on a fresh install any non-empty name or email counts as
        // new. A null argument throws.
        SharedPreferences userPrefsNew = context.getSharedPreferences(Utility.USER_PREFS_NAME, Context.MODE_PRIVATE);

        // returns true if the first name, last name, or email do not match
        return (!author_first_name.equals(userPrefsNew.getString("FirstName", "")) ||
        !author_last_name.equals(userPrefsNew.getString("LastName", "")) ||
        !author_email.equals(userPrefsNew.getString("Email", "")));

    }

    public static Boolean locationIsInvalid(String latitude, String longitude) {

        // Compares the text, not the number. Null, empty, a latitude of exactly "90" or "90.0", or
        // a longitude of exactly "0" or "0.0" counts as invalid. So ("45.5", "0") and ("90.0",
        // "12") are invalid, ("45.5", "12") is valid, and a latitude of "90.00" passes because it
        // matches neither string.
        if (latitude == null || latitude.equals("") || latitude.equals("90.0") || latitude.equals("90") ||
        longitude == null || longitude.equals("") || longitude.equals("0.0") || longitude.equals("0")){
            return true;
        } else {
            return false;
        }

    }

    public static boolean reportComplete(Context context, IssueEntity issue) {

        // The checks stop at the first one that fails, so the preferences are read only when every
        // field of the issue is present. A null issue throws.
        return (
        !locationIsInvalid(issue.Latitude, issue.Longitude) &&
        issue.ReportType != null && !issue.ReportType.equals("") &&
        issue.ReportTypeId != null && !issue.ReportTypeId.equals("") &&
        issue.Description != null && !issue.Description.equals("") &&
        !isMissingUserInfo(context)
        );
    }

    /**
     * Copies the database file from the app's private data directory to the external "alrerex"
     * folder under the same name. FileOutputStream truncates an existing copy first. Nothing
     * happens when the source file does not exist.
     */
    public static void exportDatabase() {
        Log.v("Utility Class", "exportDatabase");
        File sd = new File(Environment.getDataDirectory() + "/data/com.alrerex/databases/alrerex_db");

        if (sd.exists()) {

            File exportDir = new File(Environment.getExternalStorageDirectory(), "alrerex");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            // The copy keeps the source file's name, alrerex_db.
            File file = new File(exportDir, sd.getName());

            try {
                file.createNewFile();
                FileChannel src = new FileInputStream(sd).getChannel();
                FileChannel dst = new FileOutputStream(file).getChannel();
                // transferTo copies size bytes, starting at position 0 of the source, into the
                // destination channel.
                src.transferTo(0, src.size(), dst);
            }
            catch (Exception e) {
                Utility.logError(CLASSNAME, "", e, "");
            }
        }
    }

    public static void createDefaultReportTypes(Context context){

        // Fills DEFAULT_REPORT_TYPES from two parallel resource arrays, pairing entries by index.
        // It then points REPORT_TYPES_DISPLAY at a new list of the keys, so the display list shows
        // keys, not types. A types array shorter than the keys array throws
        // ArrayIndexOutOfBoundsException. REPORT_TYPES is left as it was.
        DEFAULT_REPORT_TYPES = new HashMap<String, String>();

        // Load default report types
        String[] default_report_keys = context.getResources().getStringArray(R.array.default_report_keys);
        String[] default_report_types = context.getResources().getStringArray(R.array.default_report_types);
        for (int i = 0; i < default_report_keys.length; i++) {
            Utility.DEFAULT_REPORT_TYPES.put(default_report_keys[i], default_report_types[i]);
        }

        Utility.REPORT_TYPES_DISPLAY = new ArrayList<String>(Arrays.asList(default_report_keys));

    }
}
