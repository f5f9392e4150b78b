/*
 * Holds one sentence with English and Chinese text, voice, picture, order, type and star count,
 * plus an Extra object that is created on first use for score and playback values.
 */
package com.telnevia.b2s.bean.task;

public class SentenceBean {
	public String taskId;
	public String id; 
	public String en;
	public String cn;
	public String voice;
	
	public String pic;
	
	/** 顺序 */
	public int order;
	
	public int type;
	public static final int TPass = 0; /** 通过 需要扣分 默认0 */
	public static final int TEasy = 1; /** 简单通过 不需要扣分 */
	public static final int AllGold = 5; /** 全部星 */
	
	public int star = 0;
	
	
	public Extra extra;
	
	/**
	 * Creates extra if it is null, then sets exeScore and stores the array reference as given;
	 * setMp3Dur does the same null check, so the two can be called in any order.
	 */
	public void setExeScore(int i, int[] exeArr) {
		if (extra == null) {
			extra = new Extra();
		}
		extra.exeScore = i;
		extra.exeArr = exeArr;
	}
	public void setMp3Dur(int i) {
		if (extra == null) {
			extra = new Extra();
		}
		extra.mp3Dur = i;
	}
	
	/**
	 * Scores start at -1 and arrays at null until something sets them.
	 */
	public static class Extra {
		/**
		 * 0-100
		 */
		public int exeScore = -1;	//输出当前值，不介入运算
		public int[] exeArr = null;
		
		public int thrScore = -1;
		public int[] thrArr = null;
		
		/** 录音音频播放时间 */
		public int mp3Dur = 0;
	}

}
