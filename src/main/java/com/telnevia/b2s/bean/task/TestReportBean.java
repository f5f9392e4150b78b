/*
 * Holds a test report: name, beat rate, score and comment as strings, a score color, answer url
 * and ShareLink.
 */
package com.telnevia.b2s.bean.task;

import com.telnevia.b2s.bean.ShareLink;

import java.util.ArrayList;

public class TestReportBean {

	public String cnName;
	public String beatRate;
	public String score;
	public String comment;
	public int color;					//分数颜色
	public String ansUrl;
	public ShareLink shareLink;
	public ArrayList<ScoreLevelBean> list;
	
	/**
	 * One row per question type, with correct and wrong counts, a total string, color, comment and
	 * percentage.
	 */
	public static class ScoreLevelBean{
	    public String typeName;
	    public int correct;
	    public int wrong;
	    public String total;
	    public int color;
	    public String comment;
	    public int percentage;
	}
	
	
}
