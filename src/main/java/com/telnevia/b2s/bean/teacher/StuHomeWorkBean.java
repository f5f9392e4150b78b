/*
 * Holds one student homework entry: identity, names, images, star totals and completion status,
 * with its results in a nested CustomBean.
 */
package com.telnevia.b2s.bean.teacher;

public class StuHomeWorkBean {
	public String id;
	public String cnName;
	public String enName;
	public String logo;
	public String cover;
	public String totalStar;//星星
	public String totalQuizStar;//我的讨论星星
	public int doneStatus;//作业状态0未完成1完成
	public int category;//子类别
	public String packageUrl;//微格地址
	public String lastUpdateTime;
	

	public CustomBean customData;//作业数据

	
	/**
	 * Writes the given value into id; no separate field exists for it.
	 */
	public void setDubId(String dubId) {
		this.id = dubId;
	}
	
	/**
	 * Result data for the entry, reached through customData.
	 */
	public static class CustomBean {
		public int isRight;//是否正确（1-正确，2-错误）
		public String myStar;//获得星星数
		public String beatRate;//击败率
		public String completeRate;//通关率
		public String myScore;//得分（点读书比例）
		public int fineType; //1-本科美音通关2-剑桥美音通关3-S0.5商务雅思4-S1.5商务雅思5-S3.0商务雅思6-S4.0商务雅思7-S5.0商务雅思8-S6.0-9.0商务雅思9-儿童电影频道一10-儿童电影频道二11-儿童电影频道三12-儿童电影频道四13-儿童电影频道五
		public String quizStar;//讨论课星星
		public String wxUrl;//推流地址
	}
}
