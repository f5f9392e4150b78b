/*
 * Gathers the user's tree data: a GrowTree, a give count kept as a string, FruitBean and GiveBean
 * lists, an ExtEntryBean and ShareData.
 */
package com.telnevia.b2s.bean.rank;

import com.telnevia.b2s.bean.UserBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 我的果树
 */
public class MyTreeBean implements Serializable {

	/**
	 * Lighter than AchieveStarBean.StarDesc, keeping only uid and avatar.
	 */
	public static class GiveBean{
		public String uid;
		public UserBean.AvatarBean avatar;
	}

	public GrowTree userTree;
	public String giveNum;
	public ArrayList<FruitBean> fruits;
	public ArrayList<GiveBean> giveList;
	public ExtEntryBean extEntry;
	public ShareData shareData;

	/**
	 * Holds an icon, a path and two int flags, withSysParams and isShake.
	 */
	public static class ExtEntryBean{
		public String icon;
		public String path;
		public int withSysParams;
		public int isShake;
	}

	public static class ShareData{
		public String picture;
		public String course;
		public String exam;
		public String homework;
	}
}
