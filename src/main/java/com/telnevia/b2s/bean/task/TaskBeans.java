/*
 * Groups one week's tasks as a week info string plus a list of TaskBean items. Each TaskBean
 * carries ids, names, cover, package and logo, pay and done status, score and star counts, a
 * StarDetail list, a WXContent and a ShareLink. WXContent in turn nests a WXDisplaySequence, a
 * WXQuestionDetail list and an Answer.
 */
package com.telnevia.b2s.bean.task;

import com.telnevia.b2s.bean.ShareLink;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 按周汇总的作业数据
 */
public class TaskBeans {

	public String weekInfo;

	/**
	 * 额外的课程（含课本专区）
	 */
	public ArrayList<TaskBean> items;

	public static class TaskBean implements Serializable {
		public String id;
		public int category;
		public String enName;
		public String cnName;
		public String cover;
		public String packageUrl;
		public String logo;
		public int payStatus;
		/**
		 * A boolean here, unlike the int doneStatus of ExerciseBookBean.TaskBean.
		 */
		public boolean doneStatus;
		public String myScore;
		public int beatRate;
		public int totalStar;
		public int quizStar;
		public int myStar;
		public int shareStatus;
		public int uiType;
		public ArrayList<StarDetail> starDetail;

		public WXContent weixinContent;

		public ShareLink shareLink;
		public String weekInfo;

		public int completeRate;
		public int completedNum;
		public int lastGetTime;
		public int lastUpdateTime;
		public int totalQuizStar;

		/**
		 * Writes dubId into id, so the two share one field and the last call wins.
		 */
		public void setDubId(String dubId) {
			this.id = dubId;
		}
	}

	/**
	 * Pairs an id with its star count.
	 */
	public static class StarDetail {

		public String id;
		public int star;
	}

	public static class WXContent {

		public String wordingStart;
		public String wordingEnd;
		public String wordingTitle;
		public String words;
		public String sentence;
		public String answerUrl;
		public String dictUrl;
		public WXDisplaySequence displaySequence;
		public String pic;
		public int category;
		public ArrayList<String> optionWords;
		public Answer answer;
		public int answerStatus;
		public ArrayList<WXQuestionDetail> questionDetail;
	}

	public static class WXDisplaySequence {

		public String word;
		public String pic;
	}

	public static class WXQuestionDetail {

		public String pic;
		public String word;
		public int id;
	}

	/**
	 * Holds an int score and a user string.
	 */
	public static class Answer {

		public int score;
		public String user;
	}
}
