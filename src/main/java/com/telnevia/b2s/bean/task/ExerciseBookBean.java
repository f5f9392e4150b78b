/*
 * Holds exercise-book data: a hidden message, week info, a TeacherInfo with completion figures,
 * two int flags, tab entries and the current week's TaskBean list. MonthTestBean reuses TaskBean
 * for its list.
 */
package com.telnevia.b2s.bean.task;

import java.util.ArrayList;

public class ExerciseBookBean {
	public String hiddenMsg;

	public static class InfoBean {
		public String weekInfo;
	}
	public InfoBean info;

	public static class TeacherInfo {
		public int id;
		public String name;
		public String avatar;
		public String sub;
		public int rate;    //完成率
		public int completeNum;
		public String title;
	}
	public TeacherInfo teacherInfo;

	public int isDisplaySuperGame;
	public int isUnfinishExam;
	public ArrayList<TabBean> tabList;
	public ArrayList<TaskBean> currentWeekList;

	public static class TabBean{
		public String cover;
		public String name;
		public int type;
		public int isShowNew;
		public String reportUpTime;

	}

	public static class TaskBean{
		public String id;
		/**
		 * Starts at 1, so a TaskBean keeps 1 when nothing else sets it.
		 */
		public int type = 1;
		public String cnName;
		public String enName;
		public int category;		//领取/查看课程 = 1，体验课程 = 2
		public String cover; //大图
		public String myStar; //我得到的星
		public String totalStar; // 总的星
		public String packageUrl;
		public int payStatus;
		public String myScore;
		public int beatRate;
		public int completeRate;	//完成度
		public int doneStatus;		//做单元题状态

		/**
		 * Writes dubId into id, so both share one field and whichever is set last wins.
		 */
		public void setDubId(String dubId) {
			this.id = dubId;
		}

	}
}
