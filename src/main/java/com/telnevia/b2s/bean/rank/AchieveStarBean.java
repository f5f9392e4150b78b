/*
 * Holds a paged list of star-giving records, grouped by date string into StarDesc rows, plus title
 * text, today's star count, a watering flag, the user's GrowTree and a FruitBean list.
 */
package com.telnevia.b2s.bean.rank;

import com.telnevia.b2s.bean.UserBean;

import java.io.Serializable;
import java.util.ArrayList;

public class AchieveStarBean implements Serializable {

	public int currentPageNum;
	public int pageSize;
	public int totalPageNum;
	public ArrayList<AchieveStarDesc> giveList;

	public String subTitle;
	public String title;
	public int todayStars;
	public int isWatering;
	public GrowTree userTree;
	public ArrayList<FruitBean> fruits;
	
	public static class AchieveStarDesc implements Serializable {
		public String date;
		public ArrayList<StarDesc> list;
	}
	
	public static class StarDesc implements Serializable {
		public String uid;
		public int category;
		public String realName;
		public UserBean.AvatarBean avatar;
		public String copy;
		public String starNum;
		public long giveStarTime;
		public int giveBtn;
	}

	/**
	 * Stores the passed list itself in giveList, replacing any earlier list; later changes to that
	 * list show through this bean.
	 */
	public void setGetList(ArrayList<AchieveStarDesc> mList) {
		this.giveList = mList;
	}


}
