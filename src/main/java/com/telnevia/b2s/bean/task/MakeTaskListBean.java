/*
 * One page of MakeTaskBean entries with page number, page size and total pages.
 */
package com.telnevia.b2s.bean.task;

import java.io.Serializable;
import java.util.ArrayList;

public class MakeTaskListBean {

	public int currentPageNum;
	public int pageSize;
	public int totalPageNum;

	public ArrayList<MakeTaskBean> list;

	/**
	 * Serializable row with ids, name, type, title, status, time, a class array and a finish rate.
	 */
	public static class  MakeTaskBean implements Serializable{
		public String cid;

		public String taskId;
		public String homeworkName;
		public int taskType;
		public String title;
		public int status; //0,待提醒   1 已提醒
		public long time;
		public String[] classList;
		public int finishRate;	//完成率

		/**
		 * Starts as the string "0" rather than null.
		 */
		public String courseTime = "0";

	}


}
