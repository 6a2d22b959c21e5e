package com.alrerex.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NewsFeedEntity {
	public String FeedTitle = "";
	public String feedDescription = "";
	public String FeedDate = "";
	public String FeedTime = "";
	public String FeedLink = "";

	public String getFeedDescription() {
		return feedDescription;
	}

	public void setFeedDescription(String feedDescription) {
		this.feedDescription = feedDescription;
	}

	public String getFeedLink() {
		return FeedLink;
	}

	public void setFeedLink(String feedLink) {
		FeedLink = feedLink;
	}

	public String getFeedTitle() {
		return FeedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		FeedTitle = feedTitle;
	}

	public String getFeedDate() {
		return FeedDate;
	}

	public void setFeedDate(String feedDate) {
		FeedDate = feedDate;
	}

	public String getFeedTime() {
		return FeedTime;
	}

	public void setFeedTime(String feedTime) {
		FeedTime = feedTime;
	}

	/**
	 * Reports only the largest whole unit of the time elapsed (a month counted as 30 days, a year
	 * as 365). Returns an empty string when less than a second has passed or pastTime is later,
	 * or on any exception, such as a null pastTime.
	 */
	public String getUpdatedAgo(Date pastTime) {
		String output = "";
		try {
			Date nowTime = new Date();
			// Both dates pass through the same deprecated local-time getters. Their offsets (years
			// from 1900, zero-based months) therefore cancel in the differences.
			Calendar nowCalendar = new GregorianCalendar(nowTime.getYear(),
					nowTime.getMonth(), nowTime.getDate(), nowTime.getHours(),
					nowTime.getMinutes(), nowTime.getSeconds());
			Calendar pastCalendar = new GregorianCalendar(pastTime.getYear(),
					pastTime.getMonth(), pastTime.getDate(),
					pastTime.getHours(), pastTime.getMinutes(),
					pastTime.getSeconds());

			// Whole units of the time between the two, so one day from December 31 to January 1
			// counts as a day, not a year.
			long diffMillis = nowCalendar.getTimeInMillis()
					- pastCalendar.getTimeInMillis();
			int diffSec = (int) (diffMillis / 1000);
			int diffMin = diffSec / 60;
			int diffHour = diffMin / 60;
			int diffDay = diffHour / 24;
			int diffMonth = diffDay / 30;
			int diffYear = diffDay / 365;

			if (diffYear > 0) {
				output = "About " + diffYear + " years ago";
			} else if (diffMonth > 0) {
				output = "About " + diffMonth + " months ago";
			} else if (diffDay > 0) {
				output = "About " + diffDay + " days ago";
			} else if (diffHour > 0) {
				output = "About " + diffHour + " hours ago";
			} else if (diffMin > 0) {
				output = "About " + diffMin + " minutes ago";
			} else if (diffSec > 0) {
				output = "About " + diffSec + " seconds ago";
			}
		} catch (Exception ex) {
		}
		return output;

	}

}
