/*
 * Pairs a report type's id with its name; both fields start null.
 */
package com.alrerex.entity;

public class ReportType {

	public ReportType() {
		super();
	}

	public String id, name;

}
