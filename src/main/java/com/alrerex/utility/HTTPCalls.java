/*
 * Talks to a 311-style reporting web service, plus a news feed. Each request method builds an XML
 * CsRequest document by string concatenation, carrying Utility.APP_KEY and a request type. It
 * sends that document as the form field "xml", with "Output"="Json", through a NetworkManager POST
 * and returns the raw response text, or null if any exception is thrown. The media methods take a
 * report id and upload each file as a multipart request, using getRealPathFromURI and
 * getFileModifiedDate to date each file. GetRssFeed fetches the feed body with a plain GET, and
 * getParsedFeed turns that text into NewsFeedEntity objects.
 */
package com.alrerex.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alrerex.entity.IssueEntity;
import com.alrerex.entity.NewsFeedEntity;
import com.alrerex.network.HttpMultipartRequest;
import com.alrerex.network.NetworkManager;
import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("SimpleDateFormat")
public class HTTPCalls {
	
	/**
	 * Shared by every request method, and each call replaces it with a new NetworkManager before
	 * posting. Between calls it holds whichever manager the most recent call created; nothing
	 * reads it outside the method that just assigned it.
	 */
	private static NetworkManager network;
	public static Context baseContext;
	private static final String CLASSNAME = "HTTPCalls";
	
	/**
	 *  Create Three One One Request
	 *
	 */
	public static String createThreeOneOne(Context context, IssueEntity issue) {
		// Builds a version 2 CreateThreeOneOne request from the issue and the profile stored in
		// the "UserPrefs" preferences, then posts it. Returns the raw server reply, or null if
		// anything fails, from building the string to the network call.
		Calendar c = Calendar.getInstance(); 
		System.out.println("Current time => " + c.getTime());

        // With the pattern "dd-MMM-yyyy", DateCreated is a two-digit day, the month abbreviation
        // in the device's default locale and a four-digit year, joined by hyphens, with no time of
        // day.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());

        // Now formattedDate has the current date
        System.out.println("Current time => " + formattedDate);
		try {
			String apid = "";
			// When the push service has no APID yet, DeviceToken is sent as an empty element
			// rather than the text "null".
			if(PushManager.shared().getAPID() != null) {
				apid = PushManager.shared().getAPID() ;
			}
			network = new NetworkManager();
			// Any missing preference key is sent as an empty element.
			SharedPreferences sf = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
			// The 2 is only the initial capacity; the list ends up holding exactly the "xml" and
			// "Output" pairs, in that order.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Any IssueEntity field that is null is written as the text "null" inside its element.
			// Text the user typed is escaped as it goes in, so &, <, >, " and ' reach the server as
			// typed.
			String xml = "<?xml version='1.0' encoding='utf-8' ?><CsRequest><ApiAuthKey>"+Utility.APP_KEY+"</ApiAuthKey><ApiRequestType>CreateThreeOneOne</ApiRequestType><ApiRequestVersion>2</ApiRequestVersion><DateCreated>" +formattedDate+ "</DateCreated><DeviceId>" + Utility.getDeviceUniqueID(context) + "</DeviceId><DeviceType>ANDROID</DeviceType><DeviceModel>" + Utility.getDeviceModel() + "</DeviceModel><DeviceNumber>"+TextUtils.htmlEncode(sf.getString("Telephone", ""))+"</DeviceNumber><DeviceToken>"+apid+"</DeviceToken><RequestType>" + issue.ReportType + "</RequestType><RequestTypeId>" + issue.ReportTypeId + "</RequestTypeId><Latitude>" + issue.Latitude + "</Latitude><Longitude>" + issue.Longitude + "</Longitude><Directionality>"+issue.Direction+"</Directionality><Description>" + TextUtils.htmlEncode(String.valueOf(issue.Description)) + "</Description><AuthorNameFirst>"+TextUtils.htmlEncode(sf.getString("FirstName", ""))+"</AuthorNameFirst><AuthorNameLast>"+TextUtils.htmlEncode(sf.getString("LastName", ""))+"</AuthorNameLast><AuthorEmail>" + TextUtils.htmlEncode(sf.getString("Email", "")) + "</AuthorEmail><AuthorIsAnonymous>False</AuthorIsAnonymous><Locale>"+ Locale.getDefault().getLanguage() +"</Locale><Landmark>"+TextUtils.htmlEncode(String.valueOf(issue.Landmark))+"</Landmark></CsRequest>";
			// The whole document goes through Utility.cleanXmlForUtf8 after it is assembled, so
			// the debug log below shows the text exactly as it is posted.
			xml = Utility.cleanXmlForUtf8(xml);
			nameValuePairs.add(new BasicNameValuePair("xml", xml));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			Utility.logDebug(CLASSNAME, "createThreeOneOne", "post xml: " + nameValuePairs.get(0).getValue());
			// A "?" is appended to the configured URL before NetworkManager sends the form pairs.
			String response = network.doHttpRequest((Utility.URL_CREATETHREEONEONE+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logDebug(CLASSNAME, "createThreeOneOne", "response: " + response);
			return response;
		} catch (Exception e) {
			// A null issue or context ends up here as a NullPointerException, so callers must
			// treat a null return as failure, with nothing sent.
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * Closes the stream of the item whose upload failed, which is still open (closing a closed one
	 * does nothing).
	 */
	private static void closeFailedUpload(InputStream filedata) {
		try {
			if (filedata != null) filedata.close();
		} catch (IOException ce) {
			// A failure while closing is only logged, so the upload method still reaches its own
			// return of null instead of throwing.
			Utility.logError(CLASSNAME, "", ce, "");
		}
	}

	/**
	 * 
	 * For Uploading Images
	 * 
	 * 
	*/
	
	 
	public static String addImages(ArrayList<Uri> imageMediaUrls, ContentResolver cr, String reportId) {
		// Uploads each image Uri in list order as its own CreateReportTypeMedia request for
		// reportId. Returns "success" once every item has been sent without an exception; an empty
		// list sends nothing and also returns "success".
		System.out.println("************************************* ADDING IMAGE REQUEST **************************************");
		InputStream filedata = null;
		try{
			for(Uri imageUri : imageMediaUrls) {
				Log.d("Add IMAGE", "URI STRING:" + imageUri);
                // The file path is used only to read the file's modification time. The bytes sent
                // come from the content resolver stream opened below, not from this path.
                String filePath = getRealPathFromURI(imageUri, cr);
				Log.d("Add IMAGE", "FILE PATH:" + filePath);
				filedata = cr.openInputStream(imageUri);
				File fileHandle = new File(filePath);
				// File.lastModified returns 0 for a path that does not exist, and 0 formats as the
				// start of the Unix epoch in the device's time zone. A null path fails earlier, in
				// the File constructor.
				long milliSeconds = fileHandle.lastModified();
				Log.d("addImages", "File Path" + fileHandle.getAbsolutePath());
				Log.d("addImages", "File Absolutely Path" + fileHandle.getPath());
				String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
				Hashtable<String,String> data = new Hashtable<String, String>();
				// Unlike createThreeOneOne, this document is not passed through cleanXmlForUtf8.
				// Its only variable parts are reportId and the formatted date.
				String xml_string = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><CsRequest><ApiAuthKey>"+Utility.APP_KEY+"</ApiAuthKey><ApiRequestType>CreateReportTypeMedia</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><ReportId>"+reportId+"</ReportId><MediaType>IMAGE</MediaType><MediaExtension>JPG</MediaExtension><OriginalMediaDate>"+getFileModifiedDate(milliSeconds, dateFormat)+"</OriginalMediaDate></CsRequest>";
				data.put("xml",xml_string);
				data.put("Output", "Json");
				System.out.println("XML REQUEST"+ xml_string);
				
				// The image goes in the multipart part named "image" with the fixed file name
				// "issue_image.jpg", whatever the source file is called.
				HttpMultipartRequest post = new HttpMultipartRequest(Utility.URL_CREATEREPORTMEDIA, data, "image", "issue_image.jpg",
						"application/octet-stream", filedata);

				// The server's reply is only logged; its content does not change the return value.
				String sendImageResponse = post.send();
				Utility.logDebug(CLASSNAME, "sendImage", "sendImageResponse: " + sendImageResponse);
				// Each stream is closed right after its send, so at most one stream is open at a
				// time.
				filedata.close();
			}
			System.out.println("************************************* ADDING IMAGE REQUEST **************************************");
			return "success";
		} catch (Exception e){
			// The first failure stops the loop. Items before it have already been uploaded and are
			// not undone, items after it are never sent, and the caller gets null.
			Utility.logError(CLASSNAME, "", e, "");
			closeFailedUpload(filedata);
		}
		return null;
	}
	
	/**
	 * 
	 * For Uploading Videos
	 * 
	*/
	@SuppressLint("SimpleDateFormat")
	public static String addVideos(ArrayList<Uri> videoMediaUrls, ContentResolver cr, String reportId) {
		// Works like addImages but tags each item as VIDEO with extension MP4 and sends it in the
		// part "video" as "issue_video.mp4". It returns "success" or null under the same rules.
		System.out.println("************************************* ADDING VIDEO REQUEST **************************************");
		InputStream filedata = null;
		try{
			for(Uri videoUri : videoMediaUrls) {
				Log.d("Add VIDEO", "URI STRING:" + videoUri);
                String filePath = getRealPathFromURI(videoUri, cr);
				Log.d("Add VIDEO", "FILE PATH:" + filePath);
				filedata = cr.openInputStream(videoUri);
				File fileHandle = new File(filePath);
				Log.d("addVideos", "File Path" + fileHandle.getAbsolutePath());
				Log.d("addVideos", "File Absolutely Path" + fileHandle.getPath());
				// If the path does not exist, the timestamp is 0 here too, so OriginalMediaDate
				// becomes the epoch start in local time.
				long milliSeconds = fileHandle.lastModified();
				String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
				Hashtable<String,String> data = new Hashtable<String, String>();
				String xml_string = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><CsRequest><ApiAuthKey>"+Utility.APP_KEY+"</ApiAuthKey><ApiRequestType>CreateReportTypeMedia</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><ReportId>"+reportId+"</ReportId><MediaType>VIDEO</MediaType><MediaExtension>MP4</MediaExtension><OriginalMediaDate>"+getFileModifiedDate(milliSeconds, dateFormat)+"</OriginalMediaDate></CsRequest>";
				data.put("xml",xml_string);
				data.put("Output", "Json");
				System.out.println("XML REQUEST"+ xml_string);
				
				HttpMultipartRequest post = new HttpMultipartRequest(Utility.URL_CREATEREPORTMEDIA, data, "video", "issue_video.mp4",
						"application/octet-stream", filedata);

				String sendImageResponse = post.send();
				Utility.logDebug(CLASSNAME, "sendVideo", "sendImageResponse: " + sendImageResponse);
				filedata.close();
			}
			System.out.println("************************************* ADDING VIDEO REQUEST **************************************");
			return "success";
		} catch (Exception e){
			Utility.logError(CLASSNAME, "", e, "");
			closeFailedUpload(filedata);
		}
		return null;
	}
	
	/**
	 * 
	 * For Uploading Audio
	 * 
	*/
	public static String addAudio(ArrayList<Uri> audioMediaUrls, ContentResolver cr, String reportId) {
		// Works like addImages but tags each item as AUDIO with extension 3GPP and sends the file
		// in the part "audio". Each item is sent and closed before the next one is opened.
		System.out.println("************************************* ADDING AUDIO REQUEST **************************************");
		InputStream filedata = null;
		try{
			for(Uri audioUri : audioMediaUrls) {
				Log.d("Add AUDIO", "URI STRING:" + audioUri);
                String filePath = getRealPathFromURI(audioUri, cr);
				Log.d("Add AUDIO", "FILE PATH:" + filePath);
				filedata = cr.openInputStream(audioUri);
				File fileHandle = new File(filePath);
				long milliSeconds = fileHandle.lastModified();
				String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
				Hashtable<String,String> data = new Hashtable<String, String>();
				String xml_string = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><CsRequest><ApiAuthKey>"+Utility.APP_KEY+"</ApiAuthKey><ApiRequestType>CreateReportTypeMedia</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><ReportId>"+reportId+"</ReportId><MediaType>AUDIO</MediaType><MediaExtension>3GPP</MediaExtension><OriginalMediaDate>"+getFileModifiedDate(milliSeconds, dateFormat)+"</OriginalMediaDate></CsRequest>";
				data.put("xml",xml_string);
				data.put("Output", "Json");
				System.out.println("XML REQUEST"+ xml_string);
				HttpMultipartRequest post = new HttpMultipartRequest(Utility.URL_CREATEREPORTMEDIA, data, "audio", "issue_video.3gpp",
						"application/octet-stream", filedata);

				String sendImageResponse = post.send();
				Utility.logDebug(CLASSNAME, "sendAudio", "sendImageResponse: " + sendImageResponse);
				filedata.close();
			}
			System.out.println("************************************* ADDING AUDIO REQUEST **************************************");
			return "success";
		} catch (Exception e){
			Utility.logError(CLASSNAME, "", e, "");
			closeFailedUpload(filedata);
		}
		return null;
	}
	
	/**
	 * Sends a free-text address for geocoding. The address is escaped with htmlEncode and the
	 * document is cleaned before posting, and the reply is returned unlogged, or null on failure.
	 */
	public static String getLatLngByAddress(String address){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			String xml = "<?xml version='1.0' encoding='utf-8' ?><CsRequest><ApiAuthKey>"+Utility.APP_KEY+"</ApiAuthKey><ApiRequestType>GetLatLngByAddress</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><Address>" + TextUtils.htmlEncode(address) + "</Address></CsRequest>";
			xml = Utility.cleanXmlForUtf8(xml);
			nameValuePairs.add(new BasicNameValuePair("xml", xml));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			return network.doHttpRequest((Utility.URL_GETLATLNGBYADDRESS+"?"), NetworkManager.POST,nameValuePairs);
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "getLatLngByAddress", e, "");
		}
		return null;
	}
	
	/**
	 * Reverse-geocodes a point. Latitude and longitude are inserted exactly as passed, and
	 * GeocoderType carries Utility.GEOCODER_VENDOR_NAME.
	 */
	public static String getAddressByLatLng(String latitude, String longitude){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("xml", "<?xml version='1.0' encoding='utf-8' ?><CsRequest><ApiAuthKey>"+Utility.APP_KEY+"</ApiAuthKey><ApiRequestType>GetAddressByLatLng</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><Latitude>" + latitude + "</Latitude><Longitude>" + longitude + "</Longitude><GeocoderType>"+Utility.GEOCODER_VENDOR_NAME+"</GeocoderType></CsRequest>"));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String response = network.doHttpRequest((Utility.URL_GETADDRESSBYLATLNG+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logDebug(CLASSNAME, "getAddressByLatLng", "response: " + response);
			return response;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * Sends a version 2 GetCustomer request for a point and a locale chosen by the caller. The
	 * deviceID argument does not appear in the request, and the full request XML is logged before
	 * it is posted.
	 */
	public static String getCustomer(String lat, String lon, String locale, String deviceID){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			String xmlString = "<?xml version='1.0' encoding='utf-8' ?><CsRequest><ApiAuthKey>"+ Utility.APP_KEY +"</ApiAuthKey><ApiRequestType>GetCustomer</ApiRequestType><ApiRequestVersion>2</ApiRequestVersion><Latitude>" + lat + "</Latitude><Longitude>" + lon + "</Longitude><Locale>" + locale + "</Locale></CsRequest>";
			Utility.logDebug(CLASSNAME, "getCustomer", "getCustomer Request: " + xmlString);
			nameValuePairs.add(new BasicNameValuePair("xml", xmlString));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_GETCUSTOMER+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "getCustomer", "==="+results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	
	
	/**
	 * Requests reports inside a box given by two corners. Longitudes fill the X elements and
	 * latitudes the Y elements, so for lat0=10, lng0=20 the request has ExtentX0=20 and
	 * ExtentY0=10. The result size is capped by Utility.MAX_RECORDS and details are left out.
	 */
	public static String getReportsByExtent(String lat0, String lng0, String lat1, String lng1){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// This request and the others below carry the key in a ThreeScaleAuthKey element,
			// while the earlier methods use ApiAuthKey. Both hold the same Utility.APP_KEY.
			nameValuePairs.add(new BasicNameValuePair("xml", "<?xml version='1.0' encoding='utf-8' ?>" +
					"<CsRequest>" +
					"<ThreeScaleAuthKey>"+ Utility.APP_KEY +"</ThreeScaleAuthKey>" +
					"<ApiRequestType>GetReportsByExtent</ApiRequestType>" +
					"<ApiRequestVersion>1</ApiRequestVersion>" +
					"<ExtentX0>"+ lng0 +"</ExtentX0>" +
					"<ExtentY0>"+ lat0 +"</ExtentY0>" +
					"<ExtentX1>"+ lng1 +"</ExtentX1>" +
					"<ExtentY1>"+ lat1 +"</ExtentY1>" +
					"<MaxResults>"+ Utility.MAX_RECORDS +"</MaxResults>" +
					"<IncludeDetails>False</IncludeDetails>" +
					"</CsRequest>"));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_GETREPORTSBYEXTENT+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "getReportsByExtent", "==="+results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * Requests reports around one point with a fixed Radius of 2.0 and at most Utility.MAX_RECORDS
	 * results, without details.
	 */
	public static String getReportsByLatLong(String lat, String lng){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("xml", "<?xml version='1.0' encoding='utf-8' ?><CsRequest><ThreeScaleAuthKey>"+ Utility.APP_KEY +"</ThreeScaleAuthKey><ApiRequestType>GetReportsByLatLng</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><Latitude>" + lat + "</Latitude><Longitude>" + lng+ "</Longitude><Radius>2.0</Radius><MaxResults>"+Utility.MAX_RECORDS+"</MaxResults><IncludeDetails>False</IncludeDetails></CsRequest>"));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_GETREPORTSBYLATLNG+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "getReportsByLatLong", "===" + results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * Requests reports near a free-text address with a fixed Radius of 2, capped at
	 * Utility.MAX_RECORDS and without details.
	 */
	public static String getReportsByAddress(String address){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// The address is free text, so it is escaped as it goes in and this document is cleaned
			// before posting, the same as in getLatLngByAddress.
			String xml = "<?xml version='1.0' encoding='utf-8' ?><CsRequest><ThreeScaleAuthKey>"+ Utility.APP_KEY +"</ThreeScaleAuthKey><ApiRequestType>GetReportsByAddress</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><Address>" + TextUtils.htmlEncode(address) + "</Address><Radius>2</Radius><MaxResults>"+Utility.MAX_RECORDS+"</MaxResults><IncludeDetails>False</IncludeDetails></CsRequest>";
			xml = Utility.cleanXmlForUtf8(xml);
			nameValuePairs.add(new BasicNameValuePair("xml", xml));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_GETREPORTSBYADDRESS+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "getReportsByAddress", "===" + results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * Sends the same Utility.getDeviceUniqueID value that createThreeOneOne and createMobileDevice
	 * put in DeviceId, and asks for details to be included.
	 */
	public static String GetReportsByDeviceId(Activity act){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("xml", "<?xml version='1.0' encoding='utf-8' ?>" +
					"<CsRequest>" +
					"<ThreeScaleAuthKey>"+ Utility.APP_KEY +"</ThreeScaleAuthKey>" +
					"<ApiRequestType>GetReportsByDeviceId</ApiRequestType>" +
					"<ApiRequestVersion>1</ApiRequestVersion>" +
					"<DeviceId>" + Utility.getDeviceUniqueID(act) + "</DeviceId>" +
					"<DeviceType>Android</DeviceType>" +
					"<MaxResults>" + Utility.MAX_RECORDS + "</MaxResults>" +
					"<IncludeDetails>True</IncludeDetails>" +
					"</CsRequest>"));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_GETREPORTSBYDEVICEID+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "GetReportsByDeviceId", "===" + results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * AuthorId comes from the "UserPrefs" preferences. If it was never stored, the request goes
	 * out with an empty AuthorId element rather than failing here.
	 */
	public static String GetReportsByAuthorId(Activity act){
		try {
			network = new NetworkManager();
			SharedPreferences prefs = act.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
			String authorId = prefs.getString("AuthorId", "");
				
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("xml", "<?xml version='1.0' encoding='utf-8' ?>" +
					"<CsRequest>" +
					"<ThreeScaleAuthKey>"+ Utility.APP_KEY +"</ThreeScaleAuthKey>" +
					"<ApiRequestType>GetReportsByAuthorId</ApiRequestType>" +
					"<ApiRequestVersion>1</ApiRequestVersion>" +
					"<AuthorId>" + authorId + "</AuthorId>" +
					"<MaxResults>" + Utility.MAX_RECORDS + "</MaxResults>" +
					"<IncludeDetails>True</IncludeDetails>" +
					"</CsRequest>"));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_GETREPORTSBYAUTHORID+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "GetReportsByAuthorId", "===" + results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	
	/**
	 * Fetches one report by id, asking for its details, comments and votes in the same reply. The
	 * id is inserted exactly as given.
	 */
	public static String GetReportDetailByID(String issueID){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("xml", "<?xml version='1.0' encoding='utf-8' ?>" +
					"<CsRequest>" +
					"<ThreeScaleAuthKey>"+ Utility.APP_KEY +"</ThreeScaleAuthKey>" +
					"<ApiRequestType>GetReport</ApiRequestType>" +
					"<ApiRequestVersion>1</ApiRequestVersion>" +
					"<ReportId>" + issueID + "</ReportId>" +
					"<IncludeDetails>True</IncludeDetails>" +
					"<IncludeComments>True</IncludeComments>" +
					"<IncludeVotes>True</IncludeVotes>" +
					"</CsRequest>"));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_GETREPORT+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "GetReportDetailByID", "===" + results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * The vote request holds only the key and the report id, with no device or author element.
	 */
	public static String SetVote(String reportId){
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("xml", "<?xml version='1.0' encoding='utf-8' ?>" +
					"<CsRequest>" +
					"<ThreeScaleAuthKey>"+ Utility.APP_KEY +"</ThreeScaleAuthKey>" +
					"<ApiRequestType>CreateThreeOneOneVote</ApiRequestType>" +
					"<ApiRequestVersion>1</ApiRequestVersion>" +
					"<ReportId>"+reportId+"</ReportId>" +
					"</CsRequest>"));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			String results = network.doHttpRequest((Utility.URL_CREATETHREEONEONEVOTE+"?"), NetworkManager.POST,nameValuePairs);
			Utility.logVerbose(CLASSNAME, "SetVote", "===" + results);
			return results;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		}
		return null;
	}
	
	/**
	 * Registers this device with the push token the caller passes in, not the one read from
	 * PushManager. The URL is used without the trailing "?" the other calls add, and the result
	 * stays null if any step throws.
	 */
	public static String createMobileDevice(String apid, Context context) {
		String response = null;
		try {
			network = new NetworkManager();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			String xml = "<?xml version='1.0' encoding='utf-8' ?><CsRequest><ApiAuthKey>"+Utility.APP_KEY+"</ApiAuthKey><ApiRequestType>CreateMobileDevice</ApiRequestType><ApiRequestVersion>1</ApiRequestVersion><DeviceId>" + Utility.getDeviceUniqueID(context) + "</DeviceId><DeviceModel>" + Utility.getDeviceModel() + "</DeviceModel><DeviceType>ANDROID</DeviceType><DeviceToken>" + apid + "</DeviceToken></CsRequest>";
			xml = Utility.cleanXmlForUtf8(xml);
			nameValuePairs.add(new BasicNameValuePair("xml", xml));
			nameValuePairs.add(new BasicNameValuePair("Output", "Json"));
			response = network.doHttpRequest(Utility.URL_CREATEMOBILEDEVICE, NetworkManager.POST,nameValuePairs);
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "createMobileDevice", e, "");
		}
		return response;
	}
	
	/**
	 * Downloads the news feed with a plain GET and returns the whole body as text. It returns null
	 * for any status other than 200, for a 200 with no entity, and on any exception.
	 */
	public static String GetRssFeed() {
		String result = null;
		
		try {
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(Utility.NEWS_FEED_URL);
			
			Utility.logInfo(CLASSNAME, "GetRssFeed", "HttpGet== " + httpget.toString());
			HttpResponse response = httpclient.execute(httpget);
			ArrayList<String> retValue= new ArrayList<String>();
			Utility.logInfo(CLASSNAME, "GetRssFeed", "response status=== "+response.getStatusLine().toString());
			
			// Only a 200 status reads the body; every other status falls through to the null
			// return at the end.
			if (response.getStatusLine().getStatusCode() == 200) {
				Utility.logInfo(CLASSNAME, "GetRssFeed", "response === "+response.toString());
				HttpEntity entity=response.getEntity();
				Utility.logInfo(CLASSNAME, "GetRssFeed", "entity=== "+entity);
				
				if (entity != null) {
					// Read the content stream
					InputStream instream = entity.getContent();
					result = convertStreamToString(instream);
					// StringTokenizer skips empty tokens, so a body of "a # b##c" yields three
					// trimmed entries: "a", "b" and "c". The list is used only for the count that
					// is logged.
					StringTokenizer	tok=new StringTokenizer(result,"#");
					while(tok.hasMoreElements()){
						retValue.add(tok.nextToken().trim());
					}
					Utility.logInfo(CLASSNAME, "GetRssFeed", "result=== "+ result);
					Utility.logInfo(CLASSNAME, "GetRssFeed", "retValue=== "+ 
							retValue.size());
					// Closing the input stream will trigger connection release
					instream.close();
				}
				// The untokenized body is returned, so callers such as getParsedFeed receive the
				// full feed text.
				return result;
		    }
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "GetRssFeed", e, "");
		}
		return null;
	}
	
	/**
	 * Reads the stream with the platform default charset and rebuilds it line by line. readLine
	 * drops "\n", "\r" and "\r\n" alike, so "a\r\nb" comes back as "a\nb\n", with a newline after
	 * the last line too.
	 */
	private static String convertStreamToString(InputStream is) {
	    /*
	     * To convert the InputStream to String we use the
	     * BufferedReader.readLine() method. We iterate until the BufferedReader
	     * return null which means there's no more data to read. Each line will
	     * appended to a StringBuilder and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    	// On a read error the text gathered so far is still returned, so a broken download
	    	// looks like a shorter body.
	    	Utility.logError(CLASSNAME, "", e, "");
	    } finally {
	        try {
	            // The caller's stream is always closed here, whether reading succeeded or not.
	            is.close();
	        } catch (IOException e) {
	        	Utility.logError(CLASSNAME, "", e, "");
	        }
	    }
	 
	    return sb.toString();
	}
	
	/**
	 * Parses feed text with RSSHandler.parseXml. Any exception, including a NullPointerException
	 * from size() if the parser returns null, is logged and turned into a null return.
	 */
	public static ArrayList<NewsFeedEntity> getParsedFeed(String xmlFeed){
		ArrayList<NewsFeedEntity> list = null;
		try {
			list = RSSHandler.parseXml(xmlFeed);
			Utility.logVerbose(CLASSNAME, "getParsedFeed", "Response=== "+list.size());
			
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "getParsedFeed", e, "");
			list = null;
		}
		return list;
	}
	
	/**
	 * Formats a millisecond timestamp with the given SimpleDateFormat pattern in the device's
	 * default time zone. With "yyyy-MM-dd'T'HH:mm:ss", the quoted T is a literal, so the result
	 * has the form yyyy-MM-ddTHH:mm:ss.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getFileModifiedDate(long milliSeconds, String dateFormat)
	{
		Log.d("getFileModifiedDate", "final milli seconds: "+milliSeconds);
		// Create a DateFormatter object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		// Create a calendar object that will convert the date and time value in milliseconds to date. 
		Calendar calendar = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone, so the same timestamp formats to
		// different wall-clock times on devices in different zones.
		calendar.setTimeInMillis(milliSeconds);
		String date = formatter.format(calendar.getTime());
		Log.d("getFileModifiedDate", "Date: "+date);
		return date;
	}
	
	/**
	 * Looks up the file-system path for a content Uri from the first row of a query on that Uri.
	 * If the query returns no row, no such column, or a null cursor, an exception is thrown to the
	 * upload method, which then returns null.
	 */
	public static String getRealPathFromURI(Uri contentUri, ContentResolver cr)
	{
	    Cursor cursor = cr.query(contentUri, null, null, null, null);
	    cursor.moveToFirst();
	    // MediaStore.Video.Media.DATA is the shared "_data" column name, so the same lookup is
	    // used for image and audio Uris as well as video.
	    int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
	    Log.d("getRealPathFromURI", "PATH STRING - "+cursor.getString(column_index));
	    String path = cursor.getString(column_index);
	    cursor.close();
	    return path;
	}
}
