/*
 * Serializable tree data for one user, reused as the tree part of AchieveStarBean, LevelInfo and
 * MyTreeBean.
 */
package com.telnevia.b2s.bean.rank;

import com.telnevia.b2s.bean.UserBean;

import java.io.Serializable;

public class GrowTree implements Serializable {


	public UserBean.AvatarBean avatar;
	public String uid;
	public String realName;
	public String beatPercent;

	public int level;

	public int starNum;
	public int nextEmpiricValue;
}
