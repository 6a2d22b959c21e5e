/*
 * Holds one reported issue as mutable public fields with no behaviour of their own: the text
 * fields start as empty strings, so reading an unset one gives "" rather than null, the two Bitmap
 * fields start null, the int fields start at 0, and Submitted starts true.
 */
package com.alrerex.entity;

import android.graphics.Bitmap;

public class IssueEntity {

	public int Id = 0;
	public String ReportType = "";
	public String ReportTypeId = "";
	public String Image = "";
	public Bitmap FullImage = null;
	public Bitmap ThumbnailImage = null;
	public String DateCreated = "";
	public String DateUpdated = "";
	public String ImageUrl = "";
	public String ImageUrlXl = "";
	public String ImageUrlLg = "";
	public String ImageUrlMd = "";
	public String ImageUrlSm = "";
	public String ImageUrlXs = "";
	public String City = "";
	public String State = "";
	public String ZipCode = "";
	public String Latitude = "";
	public String Longitude = "";
	public int IssueId;
	public String UrlDetail = "";
	public String UrlShortened = "";
	public String StatusType = "";
	public String Address = "";
	public String DeviceType = "";
	public String DeviceModel = "";
	public String Description = "";
	public String Comments = "";
	public String Direction = "";
	public String Landmark = "";
	public int Votes;
	public boolean Submitted = true;
}
