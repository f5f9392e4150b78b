/*
 * One page of Report entries with page number, page size and total pages.
 */
package com.telnevia.b2s.bean.task;

import java.util.ArrayList;

public class ReportsBean {

	public int currentPageNum;
	public int pageSize;
	public int totalPageNum;
	
	public ArrayList<Report> list;
	
	/**
	 * Each Report gives id, type, class id and name, report name, tag, time as a string, url and a
	 * read flag.
	 */
	public static class Report{
		public String id;
		public int reportType;
		public String className;
		public String classId;
		public String reportName;
		public String reportTag;
		public String reportTime;
		public String reportUrl;
		public int isRead;
	}
	
}
