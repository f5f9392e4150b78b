/*
 * Data for a vacation task page: an h5Url to open, share title and url, a rule image with its
 * width and height, an avatar, a total count kept as a string, and a list of wording lines.
 */
package com.telnevia.b2s.bean.account;

import java.util.ArrayList;

/**假期任务*/
public class VacationTaskBean {


	/**h5地址*/
	public String h5Url;

	public static class Share{
		public String title;
		public String url;
	}

	public static class Rule{
		public String imageUrl;
		public int imageWidth;
		public int imageHeight;
	}

	//头像
	public String avatar;

	// 总个数
	public String totalNum;

	//规则数据
	public Rule rule;

	public Share share;

	public ArrayList<String> wording;
}
