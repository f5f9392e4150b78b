/*
 * One page of picture-book recording records, with page and totalPage for paging; every record
 * field is a string, including the review and upvote counts.
 */
package com.telnevia.b2s.bean.account;

import java.util.ArrayList;

public class MyPicBookRecordBean {
	
	public static class UserRecord{
		public String cover;
	    public String bookId;
	    public String title;
	    public String addDate;
	    public String addTime;
	    public String userId;
	    public String reviewNum;
	    public String recordId;
	    public String upvoteNum;
	}
	
	public int page;
	public int totalPage;
	public ArrayList<UserRecord> userRecords;
}
