/*
 * Splits one task's classes into attendList and unAttendList, both built from
 * TestWorkBean.HomeWorkClass, next to the task id, type, class id and name.
 */
package com.telnevia.b2s.bean.task;

import java.util.ArrayList;

public class AttendClassBean {

	public String taskId;
	public int taskType;	//taskId对应的作业类型id
	public String cid; //班级id
	public String homeworkName;
	
	public ArrayList<TestWorkBean.HomeWorkClass> attendList;
	public ArrayList<TestWorkBean.HomeWorkClass> unAttendList;
}
