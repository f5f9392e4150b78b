/*
 * One page of a user's gifts: page and hasNextPage drive paging, and isDowning on each gift tracks
 * a download in progress.
 */
package com.telnevia.b2s.bean.account;

import java.util.ArrayList;

/**我的礼物 列表*/
public class MyGiftBean {

	public static class GiftBean{
		public String id;
		public String title;
		public String videoUrl;
		public String coverImg;
		// 是否正在下载
		public boolean isDowning;
	}

	public int page;
	public boolean hasNextPage;

	public ArrayList<GiftBean> list;
}
