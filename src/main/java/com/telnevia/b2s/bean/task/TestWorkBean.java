/*
 * Summarizes one task's completion: ids, type, name, total, finished count and rate, reminder and
 * check flags, an award flag and a HomeWorkClass list. Each class holds its own finish rate and a
 * list of HomeWorkDesc student rows. AttendClassBean reuses HomeWorkClass.
 */
package com.telnevia.b2s.bean.task;

import java.util.ArrayList;

public class TestWorkBean {
	public String taskId;
	public int taskType;	//taskId对应的作业类型id
	public String cid; //班级id
	public String homeworkName;
	
	public int totalNum;
	public int finishRate;
	public int finishNum;
	public int isRemind; //是否提醒你批改（1是，2否）
	public int isCheck; //是否查看学生作业完成情况 （1是，0否）

	public ArrayList<HomeWorkClass> list;
	public int isAwardStu;
	
	public static class HomeWorkClass{
		public String classId;
		public String className;
		
		public int finishRate;
		public ArrayList<HomeWorkDesc> stuList;
	}
	
	/**
	 * One student's row: uid, name, int flags for homework, exam, attendance, fine check and flag,
	 * plus score and isAward.
	 */
	public static class HomeWorkDesc{
		public String uid;
		public String name;

		public int isDoHomework;	// 0,未完成，1完成
		public int isDoExam;
		public int isAskFlag; //0未点赞    1已点赞
		public int isAttend;
		public int fineTag; //精批 1是
		public int flag;//旗子  1是

		public int score;
		public int isAward;
	}
	
}
