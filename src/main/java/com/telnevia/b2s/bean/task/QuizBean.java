/*
 * Holds one quiz question, and setOptions makes sure at least four option entries exist.
 */
package com.telnevia.b2s.bean.task;

import java.util.ArrayList;

/**
 * 摸底考试
 */
public class QuizBean {
	public String title;
	public String queTitle;
	public String categoryName;
	public int type;
	public ArrayList<String> options;
	public String stem;

	public String pic;
	public int qid;

	public String voice;
	public int scores;


	/**
	 * With null, builds a new list of four empty strings; otherwise keeps the passed list itself
	 * and appends empty strings up to four. Example: two options give 4 - 2 = 2 appended; five
	 * give -1 and none are added.
	 */
	public void setOptions(ArrayList<String> likeOptions) {
		if(likeOptions == null){
			options = new ArrayList<>();
			options.add("");
			options.add("");
			options.add("");
			options.add("");
		}else {
			options = likeOptions;
			int i = 4 - likeOptions.size();
			for (int j = 0; j < i; j++)
				options.add("");
		}
	}
}
