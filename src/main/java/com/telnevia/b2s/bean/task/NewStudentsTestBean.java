/*
 * Holds a test package: ids, names, cover, notice, package url and update time, plus a list of
 * TestTopicBean questions and a page-level ext bean. Each question keeps its options and option
 * order as strings. SeqObjArr, ObjArr and ObjArrClassify form a chain where each class adds one
 * field.
 */
package com.telnevia.b2s.bean.task;

import java.io.Serializable;
import java.util.ArrayList;

public class NewStudentsTestBean implements Serializable{
	
	public String id;
	public String cnName;
	public String enName;
	public int category;
	public String cover;
	public String notice;
	public String noticeTitle;
	public String packageUrl;
	public String packageUpTime;

	public ArrayList<TestTopicBean> list;
	public AppraisalPageDbExtBean extBean;

	public static class TestTopicBean{
		public String qid;
		public String title;
		public String queTitle;
		public String categoryName;
		public int type;
		public String options;
		public String optionsSequence;
		public String stem;

		public String pic;
		public String scores;
		public String right;
		public String voice;
		public AppraisalDbExtBean extBean;
	}

	/**
	 * Has no fields; it serves only as the type of TestTopicBean.extBean, as
	 * AppraisalPageDbExtBean does for the outer extBean.
	 */
	public static class AppraisalDbExtBean{
		
	}
	
	public static class AppraisalPageDbExtBean{
	}


	public static class SeqObjArr{
		public String optionL;
		public String optionR;
	}
	
	/**
	 * Adds id to the optionL and optionR pair; ObjArrClassify then adds name, so it has all four
	 * fields.
	 */
	public static class ObjArr extends SeqObjArr{
		public String id;
	}
	
	public static class ObjArrClassify extends ObjArr{
		public String name;
	}
}
