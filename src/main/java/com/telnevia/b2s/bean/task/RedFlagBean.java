/*
 * Holds display text, a count, a task id and a status code whose values are listed on the field.
 */
package com.telnevia.b2s.bean.task;

public class RedFlagBean {

	public String show_info;
	public int num_sum;
	public String task_id;

	/**
	 * 1-支持点赞
	 * 2-已点赞
	 * 3-无点赞权限
	 */
	public int status;
}
