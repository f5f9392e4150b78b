/*
 * Holds exam info, the next exam month text and a list of ExerciseBookBean.TaskBean entries.
 */
package com.telnevia.b2s.bean.task;

import java.util.ArrayList;

public class MonthTestBean {
	public String examInfo;
	public String nextExamMonth;
	public ArrayList<ExerciseBookBean.TaskBean> list;
}
