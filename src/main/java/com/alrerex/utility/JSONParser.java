/*
 * Turns JSON server responses, each wrapped in a "CsResponse" object, into app values: a list of
 * IssueEntity reports, one detailed IssueEntity with comments and votes, an address string, a map
 * Point, or a new report id. Every method takes the raw response text and re-parses nested objects
 * from their string form. Failures are logged through Utility and become an empty list, null, or
 * an unset Point instead of an exception. parseThreeOneOne also keeps an "AuthorId" in the
 * "UserPrefs" shared preferences and resets Utility.DATABASE when the server returns a different
 * one.
 */
package com.alrerex.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvonor.R;
import com.alrerex.entity.IssueEntity;
import com.esri.core.geometry.Point;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {

	private static final String CLASSNAME = "JSONParser";

	/**
	 * Returns an empty list for null or "" input, for a response without "Reports", and for any
	 * exception. Values are stored as the toString of the raw JSON value, so a JSON null becomes
	 * the text "null".
	 */
	public static ArrayList<IssueEntity> parseReports(String serverData
			) {
		ArrayList<IssueEntity> reportList = new ArrayList<IssueEntity>();

		if (null == serverData || serverData.equals("")) {
			return reportList;
		}

		try {
			JSONObject csResponse = new JSONObject(serverData);
			csResponse = new JSONObject(csResponse.get("CsResponse").toString());
			if(!csResponse.has("Reports")){
				return reportList;
			}
			
			JSONArray csReport = null;
			JSONObject csReports = new JSONObject(csResponse.get("Reports").toString());
			// ReportCount only decides how "Report" is read. The loop runs over the resulting
			// array's length, so a wrong count above 1 cannot index past the data.
			int totalReportsFetched = csReports.getInt("ReportCount");
			
			// A single report comes as an object instead of an array
			try{
				if(totalReportsFetched >1){
					csReport = new JSONArray(csReports.get("Report").toString());
				}
				else{
					// With ReportCount 1 and "Report":{"Id":7,...} the text becomes
					// "[{"Id":7,...}]", an array of length 1.
					csReport = new JSONArray("[" + csReports.get("Report").toString() + "]");
				}
			} catch (Exception e) {
				// If wrapping fails, csReport stays null and the count drops to 0, so an empty
				// list is returned.
				Utility.logError(CLASSNAME, "doInBackground", e, "");
			}
			
			if (csReport == null) {
				totalReportsFetched = 0;
			} else {
				totalReportsFetched = csReport.length();
			}

			if (totalReportsFetched > 0) {
				for (int index = 0; index < totalReportsFetched; index++) {
					JSONObject jobject = new JSONObject(csReport.get(index)
							.toString());
					IssueEntity reportEntity = new IssueEntity();
					// A missing key or a non-numeric Id throws here and jumps to the outer catch,
					// which discards every report parsed so far.
					reportEntity.IssueId = Integer.valueOf(jobject.get("Id")
							.toString());
					reportEntity.DateCreated = jobject.get("DateCreated")
							.toString();
					reportEntity.DateUpdated = jobject.get("DateUpdated")
							.toString();
					reportEntity.ReportType = jobject.get("RequestType")
							.toString();
					reportEntity.ImageUrl = jobject.get("ImageUrl")
							.toString();
					reportEntity.ImageUrlXl = jobject.get("ImageUrlXl")
							.toString();
					reportEntity.ImageUrlLg = jobject.get("ImageUrlLg")
							.toString();
					reportEntity.ImageUrlMd = jobject.get("ImageUrlMd")
							.toString();
					reportEntity.ImageUrlSm = jobject.get("ImageUrlSm")
							.toString();
					reportEntity.ImageUrlXs = jobject.get("ImageUrlXs")
							.toString();					
					reportEntity.Description = jobject
							.get("Description").toString();
					reportEntity.City = jobject.get("City").toString();
					reportEntity.State = jobject.get("State").toString();

					reportEntity.ZipCode = jobject.get("ZipCode").toString();
					reportEntity.Latitude = jobject.get("Latitude").toString();
					reportEntity.Longitude = jobject.get("Longitude")
							.toString();
					reportEntity.UrlDetail = jobject.get("UrlDetail")
							.toString();
					reportEntity.UrlShortened = jobject.get("UrlShortened")
							.toString();
					reportEntity.StatusType = jobject.get("StatusType")
							.toString();
					reportEntity.DeviceType = jobject.getString("DeviceType").toString();
						
					reportEntity.DeviceModel = jobject.getString("DeviceModel").toString();
					reportList.add(reportEntity);
				}
			}
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "parseData", e,"");
			// Cleared so callers never get a partly filled list after an error.
			reportList.clear();
		}
		return reportList;
	}

	/**
	 * Returns null when CsResponse has no "Report" or when anything throws. Creation and update
	 * dates are converted from UTC to local time, unlike in parseReports.
	 */
	public static IssueEntity parseReportDetails(String serverResponse,
			Context context) {
		Utility.logVerbose(CLASSNAME, "parseReportDetails","");
		IssueEntity reportDetails = new IssueEntity();
		try {
			JSONObject csResponse = new JSONObject(serverResponse);
			csResponse = new JSONObject(csResponse.get("CsResponse").toString());
			if(csResponse.has("Report")){
				JSONObject csReport = new JSONObject(csResponse.get("Report").toString());
				reportDetails.IssueId = Integer.parseInt(csReport.get("Id").toString());
				reportDetails.DateCreated = Utility.convertUtcDateToLocal(csReport.get("DateCreated").toString());
				reportDetails.DateUpdated = Utility.convertUtcDateToLocal(csReport.get("DateUpdated").toString());
				reportDetails.ReportType = csReport.get("RequestType").toString();
				reportDetails.ImageUrl = csReport.get("ImageUrl").toString();
				// A JSON null reads as the text "null", so Address, City, State and ZipCode map
				// that text to "".
				reportDetails.Address = !csReport.get("Address").toString().equals("null") ? csReport.get("Address").toString() : "";
				reportDetails.DeviceType = csReport.get("DeviceType").toString();
				reportDetails.ImageUrlXl = csReport.get("ImageUrlXl").toString();
				reportDetails.ImageUrlLg = csReport.get("ImageUrlLg").toString();
				reportDetails.ImageUrlMd = csReport.get("ImageUrlMd").toString();
				reportDetails.ImageUrlSm = csReport.get("ImageUrlSm").toString();
				reportDetails.ImageUrlXs = csReport.get("ImageUrlXs").toString();
				reportDetails.City = csReport.get("City").toString().equals("null") ? "" : csReport.get("City").toString();
				reportDetails.State = csReport.get("State").toString().equals("null") ? "" : csReport.get("State").toString();
				reportDetails.ZipCode = csReport.get("ZipCode").toString().equals("null") ? "" : csReport.get("ZipCode").toString();
				reportDetails.Latitude = csReport.get("Latitude").toString();
				reportDetails.Longitude = csReport.get("Longitude").toString();
				reportDetails.UrlDetail = csReport.get("UrlDetail").toString();		
				reportDetails.UrlShortened = csReport.get("UrlShortened").toString();
				reportDetails.StatusType = csReport.get("StatusType").toString();
				reportDetails.DeviceModel = csReport.get("DeviceModel").toString();
				reportDetails.Description = csReport.get("Description").toString();
				
				JSONObject commentsObject = csReport.getJSONObject("Comments");
				String commentcount = commentsObject.get("TotalComments").toString();
				// As with reports, one comment comes as a single object and several come as an
				// array. Each comment is formatted with the label_comment resource from its local
				// date and text, and the results are joined in array order. A count of 0 or less
				// gives the text_comments_empty resource.
				if(Integer.parseInt(commentcount)==1){
					JSONObject comment = commentsObject.getJSONObject("Comment");
					reportDetails.Comments = String.format(context.getResources().getString(R.string.label_comment), 
							Utility.convertUtcDateToLocal(comment.getString("DateCreated")), 
							comment.getString("Text"));
				}else if((Integer.parseInt(commentcount)>1)){
					JSONArray comments = commentsObject.getJSONArray("Comment");
					Utility.logDebug(CLASSNAME, "parseReportDetails", comments.toString());
					for (int i=0; i<comments.length(); i++) {
						JSONObject c = comments.getJSONObject(i);
						Utility.logDebug(CLASSNAME, "parseReportDetails", "\t" + c.toString());
						reportDetails.Comments = reportDetails.Comments.concat(String.format(
								context.getResources().getString(R.string.label_comment), 
								Utility.convertUtcDateToLocal(c.getString("DateCreated")), 
								c.getString("Text")));
					}
				}
				else	
					reportDetails.Comments = context.getResources().getString(R.string.text_comments_empty);
				
				// Votes is required. A missing or non-numeric TotalVotes makes the whole call
				// return null.
				JSONObject votesObject = new JSONObject(csReport.get("Votes").toString());
				reportDetails.Votes = Integer.parseInt(votesObject.get("TotalVotes").toString());
				
				Utility.logVerbose(CLASSNAME, "parseReportDetails", "REPORT_DETAILS " +reportDetails);
				return reportDetails;
			}
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "parseReportDetails", e,"");
			return null;
		}
		// Reached only when the response has no "Report".
		return null;
	}

	/**
	 * Returns the Address string, Utility.GEOCODER_EMPTY_VALUE when CsResponse has none, or null
	 * if the text is not valid JSON or lacks CsResponse.
	 */
	public static String parseAddress(String serverData) {
		String address = null;
		JSONObject jobject;
		try {
			jobject = new JSONObject(serverData);
			JSONObject csResponse = new JSONObject(jobject.get("CsResponse").toString());
			if(csResponse.has("Address"))
				address = jobject.getJSONObject("CsResponse").getString("Address");
			else
				address = Utility.GEOCODER_EMPTY_VALUE;
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e,"");
		}
		return address;
	}
	
	/**
	 * Both values are parsed before either is set, so any failure returns the Point exactly as the
	 * no-argument constructor made it.
	 */
	public static Point parseLatLngFromAddress(String serverData) {
		double latitude;
		double longitude;
		Point mapPoint = new Point();
		try {
			JSONObject jobject =new JSONObject(serverData);
			
			 latitude  = Double.parseDouble(jobject.getJSONObject("CsResponse").getString("Latitude"));
			 longitude= Double.parseDouble(jobject.getJSONObject("CsResponse").getString("Longitude"));
			 // X holds longitude and Y latitude, matching the map's x/y order.
			 mapPoint.setX(longitude);
			 mapPoint.setY(latitude);
						
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e,"");
		}
		return mapPoint;
	}	

	/**
	 * Returns ReportId, or null when it is absent or when anything throws. When
	 * Utility.USES_AUTHOR_ID is set, a missing AuthorId throws, so null is returned even though
	 * ReportId was read.
	 */
	public static String parseThreeOneOne(String serverData, Context context) {
		String reportId = null;
		JSONObject jobject;
		try {
			jobject = new JSONObject(serverData);
			JSONObject csResponse = new JSONObject(jobject.get("CsResponse").toString());
			if(csResponse.has("ReportId")){
				reportId = jobject.getJSONObject("CsResponse").getString("ReportId");
				
				if (Utility.USES_AUTHOR_ID) {
					String authorId = jobject.getJSONObject("CsResponse").getString("AuthorId");
					
					SharedPreferences sf = context.getSharedPreferences("UserPrefs",
							Context.MODE_PRIVATE);
					// On the first response the id is only stored. Later, a differing id resets
					// the database and then overwrites the stored one. commit() writes
					// synchronously before the method returns.
					if (sf.contains("AuthorId")) {
						String currentAuthorId = sf.getString(
								"AuthorId", "");
							
						// The reset runs before the new id is saved. If it throws, the old id
						// stays stored and the next response tries the reset again.
						if (!authorId.equals(currentAuthorId)) {
							// Reset Database
							Utility.DATABASE.resetDatabase();

							SharedPreferences.Editor edit = sf.edit();
							edit.putString("AuthorId", authorId);
							edit.commit();
						}
					} else {
						SharedPreferences.Editor edit = sf.edit();
						edit.putString("AuthorId", authorId);
						edit.commit();
					}
				}
			}
				
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e,"");
			return null;
		}
		return reportId;
	}
}
