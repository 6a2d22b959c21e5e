/*
 * Stores issue reports and their media links in a local SQLite database. One table holds reports,
 * with Submitted set to "t" for sent reports and "f" for pending drafts. A second table links
 * media URIs to a pending report through that report's _id. Sent reports are matched by IssueId,
 * while pending ones are matched by the local _id key. Each data method is synchronized, opens the
 * database through SQLiteOpenHelper, does its work and closes it again.
 */
package com.alrerex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.alrerex.entity.IssueEntity;

import java.util.ArrayList;
import java.util.Iterator;

public class DatabaseHelper extends SQLiteOpenHelper {

	static final String dbName="alrerex_db";
	static final String myReportsTable="my_reports";
	/**
	 * Each media row has a ReportId that holds the _id of a row in the reports table; there is no
	 * foreign key, so the two tables are kept in step only by the delete methods.
	 */
	static final String pendingReportsMediaTable="pending_reports_media";
	
	static final String columnPrimaryKey="_id";
	static final String columnIssueId="IssueId";
	static final String columnReportType="ReportType";
	static final String columnReportTypeId="ReportTypeId";
	static final String columnReportId="ReportId";
	static final String columnLongitude="Longitude";
	static final String columnLatitude="Latitude";
	static final String columnDescription="Description";
	static final String columnLandmark="Landmark";
	static final String columnDateCreated="DateCreated";
	static final String columnImage="Image";
	static final String columnImageXs="ImageXs";
	static final String columnImageSm="ImageSm";
	static final String columnImageMd="ImageMd";
	static final String columnImageLg="ImageLg";
	static final String columnImageXl="ImageXl";
	/**
	 * Stored as the text "t" or "f", not as a number, and every query filters on these exact
	 * strings.
	 */
	static final String columnSubmitted="Submitted";
	static final String columnLocalImage="LocalImage";
	static final String columnCity="City";
	static final String columnState="State";
	static final String columnZip="Zip";
	static final String columnAddress="Address";
	static final String columnMediaUri="MediaUri";
	static final String columnStatusType="StatusType";
	static final String columnDeviceType="DeviceType";
	static final String columnDeviceModel="DeviceModel";	
	
	public DatabaseHelper(Context context) {
		// Version 2; raising this number makes onUpgrade run, and onUpgrade throws away all stored
		// data.
		super(context, dbName, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates both tables with an AUTOINCREMENT _id; the column order here does not matter,
		// because reads look up each column by name.
		db.execSQL("CREATE TABLE " + myReportsTable + 
				"(" + columnPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				columnIssueId + " INTEGER, " +
				columnReportType + " TEXT, " + 
				columnReportTypeId + " TEXT, " + 				
				columnLatitude + " TEXT, " + 
				columnLongitude + " TEXT, " + 
				columnDescription + " TEXT, " +
				columnLandmark + " TEXT, " +
				columnDateCreated + " TEXT, " +
				columnImage + " TEXT, " +
				columnImageXs + " TEXT, " +
				columnImageSm + " TEXT, " +
				columnImageMd + " TEXT, " +
				columnImageLg + " TEXT, " +
				columnImageXl + " TEXT, " +
				columnCity + " TEXT, " +
				columnState + " TEXT, " +
				columnZip + " TEXT, " +
				columnAddress + " TEXT, " +
				columnSubmitted + " TEXT, " +
				columnLocalImage + " TEXT, " +
				columnStatusType + " TEXT, " +
				columnDeviceType + " TEXT, " +
				columnDeviceModel + " TEXT);");
		db.execSQL("CREATE TABLE " + 
				pendingReportsMediaTable + "(" + 
				columnPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				columnReportId + " INTEGER, " +							
				columnMediaUri + " TEXT);");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and recreates both tables whatever the old and new versions are, so no report or
		// media link survives an upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + myReportsTable);
		db.execSQL("DROP TABLE IF EXISTS " + pendingReportsMediaTable);
		onCreate(db);
	}
	
	/**
	 * Runs the same drop-and-recreate as onUpgrade on demand, then closes the writable database.
	 */
	public synchronized void resetDatabase() {
		SQLiteDatabase myDB = this.getWritableDatabase();
		myDB.execSQL("DROP TABLE IF EXISTS " + myReportsTable);
		myDB.execSQL("DROP TABLE IF EXISTS " + pendingReportsMediaTable);
		onCreate(myDB);
		myDB.close();
		
	}
	
	public synchronized ArrayList<IssueEntity> getAllMyReports() {
		SQLiteDatabase myDB=this.getReadableDatabase();
		// Selects only rows whose Submitted is "t"; with no ORDER BY, the order of the results is
		// not defined.
		Cursor cur = myDB.query(myReportsTable, 
				new String[] {columnPrimaryKey, columnIssueId, columnReportType, columnReportTypeId, 
					columnLongitude, columnLatitude, columnDescription, columnLandmark,
					columnDateCreated, columnImage, columnImageXs, columnImageSm, columnImageMd,
					columnImageLg, columnImageXl, columnCity, columnState, columnZip, columnAddress,
					columnLocalImage, columnSubmitted, columnStatusType, columnDeviceType, columnDeviceModel}, 
				columnSubmitted + " = ?", new String[] {"t"}, null, null, null);
		ArrayList<IssueEntity> myReportsList = new ArrayList<IssueEntity>();
		// On an empty result getCount is 0, so the loop body never runs and an empty list is
		// returned.
		cur.moveToFirst();
		for(int i=0;i<cur.getCount();i++) {
			IssueEntity myReport = new IssueEntity();
			myReport.Id=cur.getInt(cur.getColumnIndex(columnPrimaryKey));
			myReport.IssueId=cur.getInt(cur.getColumnIndex(columnIssueId));
			myReport.ReportType=cur.getString(cur.getColumnIndex(columnReportType));
			myReport.ReportTypeId=cur.getString(cur.getColumnIndex(columnReportTypeId));
			myReport.Latitude=cur.getString(cur.getColumnIndex(columnLatitude));			
			myReport.Longitude=cur.getString(cur.getColumnIndex(columnLongitude));
			myReport.Description=cur.getString(cur.getColumnIndex(columnDescription));
			myReport.Landmark=cur.getString(cur.getColumnIndex(columnLandmark));
			myReport.DateCreated=cur.getString(cur.getColumnIndex(columnDateCreated));
			// The Image column holds the remote URL and goes to ImageUrl, while LocalImage goes to
			// the entity's Image field.
			myReport.ImageUrl=cur.getString(cur.getColumnIndex(columnImage));
			myReport.ImageUrlXs=cur.getString(cur.getColumnIndex(columnImageXs));
			myReport.ImageUrlSm=cur.getString(cur.getColumnIndex(columnImageSm));
			myReport.ImageUrlMd=cur.getString(cur.getColumnIndex(columnImageMd));
			myReport.ImageUrlLg=cur.getString(cur.getColumnIndex(columnImageLg));
			myReport.ImageUrlXl=cur.getString(cur.getColumnIndex(columnImageXl));
			myReport.City=cur.getString(cur.getColumnIndex(columnCity));
			myReport.State=cur.getString(cur.getColumnIndex(columnState));
			myReport.ZipCode=cur.getString(cur.getColumnIndex(columnZip));
			myReport.Address=cur.getString(cur.getColumnIndex(columnAddress));
			myReport.Image=cur.getString(cur.getColumnIndex(columnLocalImage));
			myReport.StatusType=cur.getString(cur.getColumnIndex(columnStatusType));
			myReport.DeviceType=cur.getString(cur.getColumnIndex(columnDeviceType));
			myReport.DeviceModel=cur.getString(cur.getColumnIndex(columnDeviceModel));
			// Because the query only matches "t", this value is never null here, so equals can be
			// called on it without a check.
			String sValue = cur.getString(cur.getColumnIndex(columnSubmitted));
			if(sValue.equals("t"))
				myReport.Submitted=true;
			else
				myReport.Submitted=false;			
			myReportsList.add(myReport);
			cur.moveToNext();
		}
		cur.close();
		myDB.close();
		return myReportsList;
	}
	
	public synchronized ArrayList<IssueEntity> getAllPendingReports() {
		SQLiteDatabase myDB=this.getReadableDatabase();
		// Reads only the fields that a draft stores, so IssueId, the image URLs, City, State and
		// the other fields keep the IssueEntity defaults.
		Cursor cur = myDB.query(myReportsTable, 
				new String[] {columnPrimaryKey, columnReportType, columnReportTypeId, 
					columnLongitude, columnLatitude, columnDescription, columnLandmark,
					columnAddress, columnLocalImage, columnDateCreated}, 
				columnSubmitted + " = ?", new String[] {"f"}, null, null, null);
		ArrayList<IssueEntity> myReportsList = new ArrayList<IssueEntity>();
		cur.moveToFirst();
		for(int i=0;i<cur.getCount();i++) {
			IssueEntity myReport = new IssueEntity();
			myReport.Id=cur.getInt(cur.getColumnIndex(columnPrimaryKey));
			myReport.ReportType=cur.getString(cur.getColumnIndex(columnReportType));
			myReport.ReportTypeId=cur.getString(cur.getColumnIndex(columnReportTypeId));
			myReport.Latitude=cur.getString(cur.getColumnIndex(columnLatitude));			
			myReport.Longitude=cur.getString(cur.getColumnIndex(columnLongitude));
			myReport.Description=cur.getString(cur.getColumnIndex(columnDescription));
			myReport.Landmark=cur.getString(cur.getColumnIndex(columnLandmark));
			myReport.Address=cur.getString(cur.getColumnIndex(columnAddress));
			myReport.Image=cur.getString(cur.getColumnIndex(columnLocalImage));
			myReport.DateCreated=cur.getString(cur.getColumnIndex(columnDateCreated));
			myReport.Submitted=false;
			myReportsList.add(myReport);
			cur.moveToNext();
		}
		cur.close();
		myDB.close();
		return myReportsList;
	}
	
	public synchronized ArrayList<Uri> getMediaItemsForIssue(IssueEntity issueEntity) {
		SQLiteDatabase myDB=this.getReadableDatabase();
		// Looks up media by the report's local Id (its _id), not by IssueId, since
		// savePendingReport links media to _id.
		Cursor cur = myDB.query(pendingReportsMediaTable, 
				new String[] {columnPrimaryKey, columnMediaUri}, 
				columnReportId + " = ?", new String[]{new Integer(issueEntity.Id).toString()}, 
				null, null, null);
		ArrayList<Uri> media = new ArrayList<Uri>();
		cur.moveToFirst();
		for(int i=0;i<cur.getCount();i++) {
			// Turns each stored string back into a Uri; the strings were written with
			// Uri.toString().
			Uri mediaUri = Uri.parse(cur.getString(cur.getColumnIndex(columnMediaUri)));
			media.add(mediaUri);
			cur.moveToNext();
		}
		cur.close();
		myDB.close();
		return media;
	}
	
	/*
	 * Updates reports already stored under their IssueId and inserts the rest as submitted
	 */
	public synchronized void updateMyReports(ArrayList<IssueEntity> myReports) {
		// First pass: each report is updated by IssueId, and any report that matched a stored row
		// is removed from the caller's list. For example, given [A(IssueId 5), B(IssueId 9)] with
		// only 5 stored, A is updated and B is inserted, and the caller's list ends up as [B].
		SQLiteDatabase myDB=this.getWritableDatabase();
		Iterator<IssueEntity> iter = myReports.iterator();
		while(iter.hasNext()) {
			IssueEntity issue = iter.next();
			ContentValues myValues=getContentValues(issue);
			// getContentValues never sets Submitted, so an update keeps whatever flag the row
			// already had.
			int result=myDB.update(myReportsTable, myValues, 
					columnIssueId + " = ?", new String[] {new Integer(issue.IssueId).toString()});
			if(result>0) {
				iter.remove();
			}
		}
		// Second pass: whatever is left had no matching IssueId, so it is inserted as a new sent
		// report.
		for(IssueEntity issue:myReports) {
			ContentValues myValues=getContentValues(issue);
			myValues.put(columnSubmitted, "t");
			myDB.insert(myReportsTable, null, myValues);
		}
		myDB.close();
	}
	
	// Update the report stored under the same IssueId
	public synchronized void updateReport(IssueEntity issue) {
		// If no row has this IssueId, nothing is written and no insert happens.
		SQLiteDatabase myDB=this.getWritableDatabase();
		ContentValues myValues = getContentValues(issue);
		myDB.update(myReportsTable, myValues, 
				columnIssueId + " = ?", new String[] {new Integer(issue.IssueId).toString()});		
		myDB.close();
	}
	
	public synchronized void createReport(IssueEntity issue) {
		// Inserts without checking IssueId, so calling this twice for the same issue leaves two
		// rows.
		SQLiteDatabase myDB=this.getWritableDatabase();
		ContentValues myValues = getContentValues(issue);
		myValues.put(columnSubmitted, "t");
		myDB.insert(myReportsTable, null, myValues);
		myDB.close();
	}
	
	private synchronized ContentValues getContentValues(IssueEntity issue) {
		// Builds the values shared by the sent-report writes. ReportTypeId, Description and Image
		// are added only when they are non-null and non-empty. When they are missing, an update
		// keeps the stored value and an insert leaves the column NULL. Every other field is always
		// written, nulls included. Submitted is left for the caller to set.
		ContentValues myValues = new ContentValues();
		myValues.put(columnReportType, issue.ReportType);
		if(issue.ReportTypeId!=null && !issue.ReportTypeId.equals(""))
			myValues.put(columnReportTypeId, issue.ReportTypeId);
		myValues.put(columnLatitude, issue.Latitude);
		myValues.put(columnLongitude, issue.Longitude);
		if(issue.Description!=null && !issue.Description.equals("")) 
			myValues.put(columnDescription, issue.Description);
		myValues.put(columnLandmark, issue.Landmark);
		myValues.put(columnDateCreated, issue.DateCreated);
		myValues.put(columnImage, issue.ImageUrl);
		myValues.put(columnImageXs, issue.ImageUrlXs);
		myValues.put(columnImageSm, issue.ImageUrlSm);
		myValues.put(columnImageMd, issue.ImageUrlMd);
		myValues.put(columnImageLg, issue.ImageUrlLg);
		myValues.put(columnImageXl, issue.ImageUrlXl);
		myValues.put(columnCity, issue.City);
		myValues.put(columnState, issue.State);
		myValues.put(columnZip, issue.ZipCode);
		myValues.put(columnAddress, issue.Address);
		// IssueId is an int and is always written, so a report with IssueId 0 stores 0.
		myValues.put(columnIssueId, issue.IssueId);
		myValues.put(columnStatusType, issue.StatusType);		
		myValues.put(columnDeviceType, issue.DeviceType);
		myValues.put(columnDeviceModel, issue.DeviceModel);
		if(issue.Image!=null && !issue.Image.equals(""))
			myValues.put(columnLocalImage, issue.Image);
		return myValues;
	}
	
	public synchronized void markReportSubmitted(IssueEntity issueEntity) {
		// Finds the row by its local _id and rewrites it with the full values plus "t". This moves
		// it from getAllPendingReports to getAllMyReports and stores the IssueId the entity now
		// carries.
		SQLiteDatabase myDB = this.getWritableDatabase();
		ContentValues myValues = getContentValues(issueEntity);
		myValues.put(columnSubmitted, "t");
		myDB.update(myReportsTable, myValues, 
				columnPrimaryKey + " = ?", new String[] {new Integer(issueEntity.Id).toString()});
		myDB.close();
	}
	
	public synchronized void deletePendingReport(IssueEntity issue) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		// Removes only the report row; its media rows stay until deleteMediaItemsForIssue is
		// called with the same Id.
		myDB.delete(myReportsTable, columnPrimaryKey + " = ?", 
				new String[] {new Integer(issue.Id).toString()});
		myDB.close();
	}
	
	public synchronized void deleteMediaItemsForIssue(IssueEntity issue) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		// Removes every media row whose ReportId equals this report's local Id.
		myDB.delete(pendingReportsMediaTable, columnReportId + " = ?", 
				new String[] {new Integer(issue.Id).toString()});
		myDB.close();
	}
	
	public synchronized void deleteMediaItem(IssueEntity issue, String uri) {
		SQLiteDatabase myDB=this.getWritableDatabase();
		// Both the ReportId and the exact URI string must match, so uri must equal the stored
		// Uri.toString() text.
		myDB.delete(pendingReportsMediaTable, columnReportId + " = ? AND " + 
				columnMediaUri + " = ?", new String[] {new Integer(issue.Id).toString(), uri});
		myDB.close();
	}
	
	public synchronized void savePendingReport(IssueEntity issueEntity, ArrayList<Uri> mediaItems) {
		// An Id of 0 means the draft is not stored yet, so it is inserted; any other Id updates
		// that row and replaces its whole media set.
		SQLiteDatabase myDB = this.getWritableDatabase();
		ContentValues myValues = new ContentValues();
		myValues.put(columnReportType, issueEntity.ReportType);
		myValues.put(columnReportTypeId, issueEntity.ReportTypeId);
		myValues.put(columnLatitude, issueEntity.Latitude);
		myValues.put(columnLongitude, issueEntity.Longitude);
		myValues.put(columnDescription, issueEntity.Description);
		myValues.put(columnLandmark, issueEntity.Landmark);
		myValues.put(columnAddress, issueEntity.Address);
		myValues.put(columnLocalImage, issueEntity.Image);
		myValues.put(columnDateCreated, issueEntity.DateCreated);
		// "f" keeps the row in getAllPendingReports until markReportSubmitted sets "t".
		myValues.put(columnSubmitted, "f");
		// The iterator is created once and used by whichever branch runs below.
		Iterator<Uri> iter = mediaItems.iterator();
		if(issueEntity.Id != 0) {
			// Update pending report
			myDB.update(myReportsTable, myValues, columnPrimaryKey + " = ?", 
					new String[] {new Integer(issueEntity.Id).toString()});
			// Deletes the old media links before the current ones are written.
			// deleteMediaItemsForIssue closes the database it obtains, so a new handle is
			// requested before the inserts.
			deleteMediaItemsForIssue(issueEntity);
			myDB = this.getWritableDatabase();
			while(iter.hasNext()) {
				Uri u = iter.next();
				ContentValues mediaValues = new ContentValues();
				mediaValues.put(columnReportId, issueEntity.Id);
				mediaValues.put(columnMediaUri, u.toString());
				myDB.insert(pendingReportsMediaTable, null, mediaValues);
			}
			
		} else {
			// Save new pending report
			int reportId = (int)myDB.insert(myReportsTable, null, myValues);
			while(iter.hasNext()) {
				Uri u = iter.next();
				ContentValues mediaValues = new ContentValues();
				mediaValues.put(columnReportId, reportId);
				mediaValues.put(columnMediaUri, u.toString());
				myDB.insert(pendingReportsMediaTable, null, mediaValues);
			}
		}
		myDB.close();
	}
		
}
