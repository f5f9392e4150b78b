/*
 * One page of report entries with page number, page size and total pages.
 */
package com.telnevia.b2s.bean.task;

import java.util.LinkedList;

public class CourReportBeans {

	public int currentPageNum;
	public int pageSize;
	public int totalPageNum;

	public LinkedList<ReportBean> list;

	/**
	 * Each entry has a title, url, start and end times and a read flag.
	 */
	public static class ReportBean {

		public String title;
		public String url;
		public long startTime;
		public long endTime;
		public int isRead;
	}

}
