/*
 * Holds an answer string for mtid and tid; Classify pairs an id with a val that starts as an empty
 * string.
 */
package com.telnevia.b2s.bean.task;

public class MTestAnswerBean {
	
	public String mtid;
	
	public String tid;
	public String answer;
	
	public static class Classify{
		public String id;
		public String val = "";
	}

}
