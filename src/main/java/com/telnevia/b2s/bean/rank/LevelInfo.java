/*
 * Carries a detail title and text, the user's GrowTree and a list of Level rows, each pairing a
 * level with an exp string.
 */
package com.telnevia.b2s.bean.rank;

import java.util.ArrayList;

/**
 * 成长之路
 */
public class LevelInfo {

	public String detailInfo;
	public String detailTitle;
	public GrowTree userInfo;
	public ArrayList<Level> empiricList;

	public static class Level{
		public String level;
		public String exp;
	}
}
